/*
 * Drives the camera screen end to end against a RecognitionServer running in the test. Each test
 * launches PrpActivity and feeds a generated JPEG through the camera button or the gallery picker.
 * Device.waitUntil then starts the lib's requested services and advances the main looper until the
 * outcome shows up. That outcome is a URL loaded in the result WebView, an alert, a notification,
 * a push, or the newest SearchHistory entry. Setup gives every test a fresh server, a back camera
 * and a connected network, and teardown stops the server. The helpers at the end share the
 * confirmation-dialog path and the reads of history and WebView.
 */
package br.com.ixrinia.prp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.ixrinia.prp.mobile.camera.Device;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.data.SearchStatus;
import br.com.ixrinia.prp.mobile.data.SearchType;
import br.com.ixrinia.prp.mobile.lib.PrpLib;
import br.com.ixrinia.prp.mobile.prp.activity.PrpActivity;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RecognitionServer;

/** Recognition through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionTest {

    /**
     * Replaced before every test and stopped after it; the prescription test reads the pushes it
     * recorded.
     */
    private RecognitionServer server;

    @Before
    public void startServer() throws Exception {
        server = RecognitionServer.start();
        // One back camera offering only the "off" flash mode and "auto" focus.
        Device.addCamera("off", "auto");
        Device.setNetwork(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPhotoShowingACodeOpensTheResultPageOfItsText() throws Exception {
        PrpActivity activity = cameraScreen();

        // The photo holds a QR code whose text is the search term.
        takeAndSendPhoto(activity, Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));

        Device.waitUntil(() -> loadedUrl(activity) != null);
        // The recognised text becomes the search query, with its space form-encoded as "+".
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=Vitamina+C", loadedUrl(activity));
        assertEquals(SearchStatus.RECOGNIZED, newestHistory().getStatus());
        assertEquals("Vitamina C", newestHistory().getResultText());
        String flowThread = newestHistory().getOperationId();
        // The test expects the flow to run on a thread named by the history's operation id. It
        // passes only once no live thread carries that name.
        Device.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals(flowThread)));
    }

    @Test
    public void aPhotoThatIsNotSentStartsNoUpload() throws Exception {
        PrpActivity activity = cameraScreen();
        Device.nextPicture(Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));
        // The picture bytes must be queued before the click, because the camera hands over
        // whatever is queued when the shot is taken; idle(0) lets the confirmation dialog come up.
        activity.findViewById(R.id.captureCameraButton).performClick();
        Device.idle(0);

        answerPhotoConfirmation(activity, DialogInterface.BUTTON_NEGATIVE);

        // The queue of requested services is read directly, without waitUntil, which would start
        // and empty it.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(AppUtil.instance().getAllHistories().isEmpty());
    }

    @Test
    public void theRecognitionBranchesEachTellTheUserAndMarkTheHistory() throws Exception {
        PrpActivity activity = cameraScreen();

        // A blank white photo holds no code, so this first attempt must end NOT_RECOGNIZED and
        // show the not-recognised message.
        takeAndSendPhoto(activity, Device.photoShowing(null, null));
        Device.waitUntil(() -> newestHistory().getStatus() == SearchStatus.NOT_RECOGNIZED);
        assertEquals("Não foi possível reconhecer o produto na foto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With no active network the second attempt must end FAILED, titled with the no-internet
        // message.
        Device.setNetwork(false);
        takeAndSendPhoto(activity, Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));
        Device.waitUntil(() -> newestHistory().getStatus() == SearchStatus.FAILED);
        assertEquals(activity.getString(R.string.client_message_can_not_access_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Device.setNetwork(true);
        // The network is back, but a different auth token value now sits in the lib's core
        // preferences; the third attempt is expected to end FAILED with the generic-error title.
        RuntimeEnvironment.getApplication().getSharedPreferences("prp_core_preferences", Context.MODE_PRIVATE).edit()
                .putString("prp_core_auth_prp", "token-of-an-earlier-server").commit();
        takeAndSendPhoto(activity, Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));
        // The count check is needed because the newest entry is already FAILED from the second
        // attempt; waiting on status alone would return before the third attempt is recorded.
        Device.waitUntil(() -> AppUtil.instance().getAllHistories().size() == 3 && newestHistory().getStatus() == SearchStatus.FAILED);
        assertEquals(activity.getString(R.string.client_message_generic_error_occurred),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aGalleryPhotoIsRecognisedLikeATakenOne() throws Exception {
        PrpActivity activity = cameraScreen();
        // The picked image lives in the app's external files dir, and its absolute path is what
        // the gallery provider hands back.
        File image = new File(activity.getExternalFilesDir(null), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(Device.photoShowing("Protetor Solar", BarcodeFormat.QR_CODE));
        }

        // The click must come first: it starts the picker for a result, which pickFromGallery then
        // answers.
        activity.findViewById(R.id.galleryButton).performClick();
        Device.pickFromGallery(activity, image);

        Device.waitUntil(() -> loadedUrl(activity) != null);
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=Protetor+Solar", loadedUrl(activity));
    }

    @Test
    public void aPickWithoutAFileStartsNothingAndOneThatIsNoImageEndsAsAnError() throws Exception {
        PrpActivity activity = cameraScreen();
        activity.findViewById(R.id.galleryButton).performClick();
        // A null file makes the media query return no rows, so nothing may be started.
        Device.pickFromGallery(activity, null);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        File notAnImage = new File(activity.getExternalFilesDir(null), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            // A .jpg name holding plain text, which cannot be decoded as an image.
            out.write("no image".getBytes());
        }

        activity.findViewById(R.id.galleryButton).performClick();
        Device.pickFromGallery(activity, notAnImage);

        // The empty check comes first because newestHistory() reads index 0 and would throw while
        // no history exists yet.
        Device.waitUntil(() -> !AppUtil.instance().getAllHistories().isEmpty() && newestHistory().getStatus() == SearchStatus.FAILED);
        assertEquals(activity.getString(R.string.client_message_generic_error_occurred),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aRecognitionEndsEvenWhenItsThumbnailFolderCannotBeMade() throws Exception {
        PrpActivity activity = cameraScreen();
        // The lib's thumbnail folder runs through a file, so it can't be made.
        File files = activity.getExternalFilesDir(null);
        assertTrue(new File(files, "file").createNewFile());
        // The link is relative, so it resolves to files/file/history, a path below a regular file.
        Files.createSymbolicLink(new File(files, "NetFarmaPhotosHistory").toPath(), Paths.get("file", "history"));

        takeAndSendPhoto(activity, Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));

        // Reaching RECOGNIZED is the whole check: the broken folder must not stop the flow.
        Device.waitUntil(() -> newestHistory().getStatus() == SearchStatus.RECOGNIZED);
    }

    @Test
    public void aPrescriptionIsSentThenOpenedFromItsPush() throws Exception {
        // The device's push id is stored where the client reads it, so the server's pushes are
        // recorded under "device-push-id".
        RuntimeEnvironment.getApplication().getSharedPreferences("client_app_preferences", Context.MODE_PRIVATE).edit()
                .putString("client_push_notification_id", "device-push-id").commit();
        // The controller is kept so this activity can be paused, stopped and destroyed while the
        // result is still pending.
        ActivityController<PrpActivity> controller = Device.launch(new Intent());
        Device.showPreview(controller.get());

        // The "receita:" prefix is expected to turn the search into a prescription, of type
        // RECIPE, whose result arrives by push.
        takeAndSendPhoto(controller.get(), Device.photoShowing("receita:Amoxicilina 500 mg, ver http://bula.example/amoxicilina", BarcodeFormat.QR_CODE));
        Device.waitUntil(() -> newestHistory().getType() == SearchType.RECIPE);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sua receita foi enviada; o resultado chegará por notificação", shadowOf(sent).getMessage());
        controller.pause().stop().destroy();
        // Destroying the activity must also take down the "sent" dialog it was showing.
        assertFalse(sent.isShowing());

        // The first push recorded for the device carries the request id that a notification tap
        // would deliver.
        Intent push = new Intent().putExtra("app.util.operation.notification.request.id", server.pushesTo("device-push-id").get(0));
        PrpActivity opened = Device.launch(push).get();
        TextView recipe = opened.findViewById(R.id.recipeContent);
        // The prescription text fills in asynchronously after launch.
        Device.waitUntil(() -> recipe.getText().length() > 0);

        assertEquals("Amoxicilina 500 mg, ver http://bula.example/amoxicilina", recipe.getText().toString());
        // Exactly one link span is expected, made from the URL inside the text.
        assertEquals(1, recipe.getUrls().length);
        assertEquals("Amoxicilina 500 mg, ver http://bula.example/amoxicilina", newestHistory().getResultText());
    }

    @Test
    public void aResultThatEndsInTheBackgroundIsOpenedFromItsNotification() throws Exception {
        ActivityController<PrpActivity> controller = Device.launch(new Intent());
        Device.showPreview(controller.get());
        takeAndSendPhoto(controller.get(), Device.photoShowing("Fralda", BarcodeFormat.QR_CODE));

        // Pausing before the result arrives puts the app in the background, where the result is
        // expected as a notification instead of a page.
        controller.pause();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's pending intent holds an intent stack; the last one is the one that
        // opens the result.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        ActivityController<PrpActivity> opened = Device.launch(stack[stack.length - 1]);
        Device.waitUntil(() -> loadedUrl(opened.get()) != null);
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=Fralda", loadedUrl(opened.get()));

        // Recreated (a rotation), it shows that one result screen again.
        opened.recreate();
        Device.idle(300);
        // One child means the recreated activity restored the result fragment without adding a
        // second one on top.
        assertEquals(1, ((ViewGroup) opened.get().findViewById(R.id.main_fragment)).getChildCount());
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=Fralda", loadedUrl(opened.get()));
    }

    @Test
    public void theLibTellsACallerTheNameAndTheNewestPhotoStillThere() throws Exception {
        PrpActivity activity = cameraScreen();
        takeAndSendPhoto(activity, Device.photoShowing("Vitamina C", BarcodeFormat.QR_CODE));
        Device.waitUntil(() -> loadedUrl(activity) != null);
        // Back from the result page; 400 ms of looper time let the return to the camera screen
        // finish before the preview is raised again.
        activity.onBackPressed();
        Device.idle(400);
        Device.showPreview(activity);
        takeAndSendPhoto(activity, Device.photoShowing("Fralda", BarcodeFormat.QR_CODE));
        Device.waitUntil(() -> newestHistory().getStatus() == SearchStatus.RECOGNIZED);

        // The lib maps the newest operation id to its recognised text.
        assertEquals("Fralda", PrpLib.instance().getResultForOperation(newestHistory().getOperationId()));
        File newest = new File(PrpLib.instance().getLastRecognitionImage().getPath());
        assertTrue(newest.isFile());
        // Once the newest photo file is deleted, the lib is expected to fall back to the earlier
        // photo that still exists.
        assertTrue(newest.delete());
        File older = new File(PrpLib.instance().getLastRecognitionImage().getPath());
        assertTrue(older.isFile());
    }

    /**
     * Launches the activity and raises the preview, so the camera is open and the capture button
     * usable.
     */
    private static PrpActivity cameraScreen() {
        PrpActivity activity = Device.launch(new Intent()).get();
        Device.showPreview(activity);
        return activity;
    }

    /**
     * Queue bytes, click capture, let the dialog show, then confirm with the positive button; the
     * order matters because the camera reads the queued bytes when the shot is taken.
     */
    private static void takeAndSendPhoto(PrpActivity activity, byte[] jpeg) {
        Device.nextPicture(jpeg);
        activity.findViewById(R.id.captureCameraButton).performClick();
        Device.idle(0);
        answerPhotoConfirmation(activity, DialogInterface.BUTTON_POSITIVE);
    }

    static void answerPhotoConfirmation(PrpActivity activity, int button) {
        // The dialog is looked up by its fragment tag, so this fails with a null pointer if the
        // capture did not open it.
        DialogFragment confirmation = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoConfirmationFragment");
        ((AlertDialog) confirmation.getDialog()).getButton(button).performClick();
        Device.idle(0);
    }

    static SearchHistory newestHistory() {
        // History is read newest first; index 0 throws if nothing has been recorded yet.
        return AppUtil.instance().getAllHistories().get(0);
    }

    static String loadedUrl(PrpActivity activity) {
        WebView web = activity.findViewById(R.id.webResult);
        // Null while the result WebView is not in the layout, for example on the camera screen, so
        // callers can wait on non-null.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}
