/*
 * Tests drive the camera screen under Robolectric. Each test launches PrpActivity through Device,
 * sometimes with a simulated camera whose flash and focus modes are given as comma-separated
 * lists. It then clicks views, feeds preview frames or pictures that show bar codes, and checks
 * the dialogs, toasts, loaded URLs, history rows and stored settings that follow. The camera field
 * is set only by cameraScreenWithCamera and is read by the flash and focus assertions, so those
 * tests must open their screen through that helper. The static helpers at the end hold the shared
 * navigation steps.
 */
package br.com.ixrinia.prp.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.ixrinia.prp.mobile.camera.Device;
import br.com.ixrinia.prp.mobile.client.ClientActivity;
import br.com.ixrinia.prp.mobile.client.ClientSettingsActivity;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.data.SearchStatus;
import br.com.ixrinia.prp.mobile.data.SearchType;
import br.com.ixrinia.prp.mobile.prp.activity.ResultTextPhotoActivity;
import br.com.ixrinia.prp.mobile.prp.activity.PrpActivity;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The camera screen, its navigation and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    /**
     * The listed code leads to the "Dipirona 500mg" product and the unlisted one to "Produto não
     * encontrado". Both are 13-digit EAN-13 codes, one of the four product formats that
     * CameraPreview.decode accepts.
     */
    private static final String LISTED_CODE = "7891000000014";
    private static final String UNLISTED_CODE = "7891000000090";

    /**
     * Holds the camera only in tests that go through cameraScreenWithCamera; tests that use
     * cameraScreen alone leave it unset.
     */
    private Camera camera;

    /**
     * Every test starts with the network on; the offline test turns it off only after the screen
     * has launched.
     */
    @Before
    public void device() {
        Device.setNetwork(true);
    }

    @Test
    public void aScannedBarCodeOfAListedProductOpensItsPage() {
        // Listing "macro" beside "auto" makes macro a supported focus mode, so applyFocusMode can
        // set it; with "auto" alone the camera would keep its own mode.
        PrpActivity activity = cameraScreenWithCamera("off", "auto,macro");

        activity.findViewById(R.id.barCodeButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barCodeScanning).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera.getParameters().getFocusMode());
        // The frame reaches the scan's preview callback, which decodes it at the preview size; a
        // found code resets the camera state and finishes the scan with that code.
        shadowOf(camera).invokePreviewCallback(Device.frameShowing(LISTED_CODE, BarcodeFormat.EAN_13));
        Device.idle(0);

        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja buscar Dipirona 500mg?", shadowOf(confirmation).getMessage());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(300);
        assertEquals("http://m.pharmacy.example/produto/dipirona-500mg/", RecognitionTest.loadedUrl(activity));
    }

    @Test
    public void theProductButtonEndsTheScanAndAnUnlistedCodeIsNotFound() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto,macro");

        activity.findViewById(R.id.barCodeButton).performClick();
        // The product button is pressed while the scan runs, so the frame that follows must find
        // no scan: the marker is gone and no confirmation opens.
        activity.findViewById(R.id.productRecipeButton).performClick();
        shadowOf(camera).invokePreviewCallback(Device.frameShowing(LISTED_CODE, BarcodeFormat.EAN_13));
        Device.idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.barCodeScanning).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.barCodeButton).performClick();
        // An EAN-13 code that is not listed still decodes, but it leads to the not-found dialog
        // rather than a confirmation.
        shadowOf(camera).invokePreviewCallback(Device.frameShowing(UNLISTED_CODE, BarcodeFormat.EAN_13));
        Device.idle(0);
        assertEquals("Produto não encontrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // After a scan that found a code, the next one shows its marker again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.barCodeButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barCodeScanning).getVisibility());
    }

    @Test
    public void aPhotoShowingAListedCodeOffersTheProductFirstThenThePhoto() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");
        // The queued picture is what the next capture delivers. takePicture decodes the saved
        // photo at about 1280 pixels wide and hands back the code together with the photo in one
        // CameraResult.
        Device.nextPicture(Device.photoShowing(LISTED_CODE, BarcodeFormat.EAN_13));

        activity.findViewById(R.id.captureCameraButton).performClick();
        Device.idle(0);
        AlertDialog barCodeConfirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja buscar Dipirona 500mg?", shadowOf(barCodeConfirmation).getMessage());
        // While the product is being offered, the photo confirmation must not be showing yet.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PhotoConfirmationFragment"));

        // Declining the product leaves the photo, which is then offered under the
        // "PhotoConfirmationFragment" tag.
        barCodeConfirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle(0);
        DialogFragment photoConfirmation = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoConfirmationFragment");
        assertTrue(photoConfirmation.getDialog().isShowing());
        // The capture goes on while its photo is offered: its progress stays until the answer.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void aTypedSearchOpensItsResultPage() {
        PrpActivity activity = cameraScreen();

        search(activity, "Mãe e Bebê");

        // The search value is percent-encoded in ISO-8859-1, so "ã" becomes %E3, "ê" becomes %EA
        // and each space becomes "+".
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=M%E3e+e+Beb%EA", RecognitionTest.loadedUrl(activity));
    }

    @Test
    public void anEmptySearchAsksForTextAndBackClosesTheField() {
        PrpActivity activity = cameraScreen();
        openSearchField(activity);
        EditText field = activity.findViewById(R.id.searchTextInput);

        // Submitting the empty field shows a toast instead of opening a result page.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Digite algo para buscar", ShadowToast.getTextOfLatestToast());

        // The first back press closes the open field and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, field.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theFlashButtonSwitchesTheTorchOnAndOff() {
        // With "torch" among the flash modes, the button switches between torch and off.
        PrpActivity activity = cameraScreenWithCamera("off,on,auto,torch", "auto");
        View flash = activity.findViewById(R.id.camera_flash_button);
        assertEquals(View.VISIBLE, flash.getVisibility());

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void withoutATorchTheFlashGoesAutoElseOn() {
        // With no torch, the first press gives "auto"; with neither torch nor auto, it gives "on".
        PrpActivity activity = cameraScreenWithCamera("off,on,auto", "auto");
        activity.findViewById(R.id.camera_flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());

        activity = cameraScreenWithCamera("off,on", "auto");
        activity.findViewById(R.id.camera_flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    }

    @Test
    public void theHowToFromTheMenuShowsOnTheCameraScreenUntilTappedOrBack() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");

        showHowToFromTheMenu(activity);
        View howTo = activity.findViewById(R.id.netfarma_howto_0);
        assertEquals(View.VISIBLE, howTo.getVisibility());
        howTo.performClick();
        assertEquals(View.GONE, howTo.getVisibility());

        Device.showPreview(activity);
        showHowToFromTheMenu(activity);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.netfarma_howto_0).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenuOpensTheSettingsAndEachCategoryPage() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");
        openMenu(activity);

        activity.findViewById(R.id.netfarma_settings_button).performClick();
        // The 400 ms wait lets the transition finish before the fragment in main_fragment is
        // checked.
        Device.idle(400);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ClientSettingsActivity);
        activity.onBackPressed();
        Device.idle(400);

        activity.findViewById(R.id.netfarma_category_motherBaby).performClick();
        Device.idle(700);
        // The category name is encoded the same ISO-8859-1 way as the typed search.
        assertEquals("http://m.pharmacy.example/categoria.asp?idcategoria=1633&nivel=06&categoria=M%E3e+e+Beb%EA&topo=s",
                RecognitionTest.loadedUrl(activity));
    }

    @Test
    public void theGallerySettingIsStoredAndOnlyWhileOnArePhotosScanned() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");
        // The gallery setting is on by default, so the photo path is handed to the media scanner
        // once.
        takePhotoAndCancel(activity);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

        openMenu(activity);
        openSettings(activity);
        ToggleButton toggle = activity.findViewById(R.id.netfarma_savePhotoToggle);
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        activity.findViewById(R.id.netfarma_savePhotoSettingButton).performClick();
        assertEquals("Configuração salva", ShadowToast.getTextOfLatestToast());

        // A fresh screen reads the stored setting, now off, so the second photo adds no path and
        // the count stays at 1.
        activity = cameraScreenWithCamera("off", "auto");
        takePhotoAndCancel(activity);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        openMenu(activity);
        openSettings(activity);
        assertFalse(((ToggleButton) activity.findViewById(R.id.netfarma_savePhotoToggle)).isChecked());
    }

    @Test
    public void theHistoryListsEntriesNewestFirstAndOpensARecognisedProduct() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");
        // Both entries go through AppUtil.updateHistory; the list shows newest first, so op-2
        // comes first.
        addHistory("op-1", SearchType.PRODUCT, SearchStatus.RECOGNIZED, "Dipirona");
        addHistory("op-2", SearchType.PRODUCT, SearchStatus.PROCESSING_IMAGE, null);

        ListView list = openHistory(activity);
        assertEquals(2, list.getAdapter().getCount());
        // An entry still being processed shows the waiting tag, and tapping it only shows a toast.
        View waiting = row(list, 0);
        assertEquals("Aguardando resposta", ((TextView) waiting.findViewById(R.id.flowTagText)).getText().toString());
        waiting.performClick();
        assertEquals("O resultado ainda não está pronto, aguarde", ShadowToast.getTextOfLatestToast());

        View recognised = row(list, 1);
        assertEquals("Produto identificado", ((TextView) recognised.findViewById(R.id.flowTagText)).getText().toString());
        recognised.performClick();
        Device.idle(400);
        // Tapping a recognised product searches its result text.
        assertEquals("http://m.pharmacy.example/busca.asp?PalavraChave=Dipirona", RecognitionTest.loadedUrl(activity));
    }

    @Test
    public void historyRowsFollowTheirTypeAndStatus() {
        PrpActivity activity = cameraScreenWithCamera("off", "auto");
        addHistory("op-1", SearchType.RECIPE, SearchStatus.RECOGNIZED, "Amoxicilina 500 mg");
        addHistory("op-2", SearchType.PRODUCT, SearchStatus.NOT_RECOGNIZED, null);
        addHistory("op-3", SearchType.RECIPE, SearchStatus.FAILED, null);

        ListView list = openHistory(activity);
        // op-3 was stored last, so it is row 0, and the recipe op-1 is row 2.
        View failedRecipe = row(list, 0);
        assertEquals("Erro no reconhecimento", ((TextView) failedRecipe.findViewById(R.id.flowTagText)).getText().toString());
        View notRecognised = row(list, 1);
        assertEquals("Produto não identificado", ((TextView) notRecognised.findViewById(R.id.flowTagText)).getText().toString());
        notRecognised.performClick();
        // A product that was not recognised does nothing when tapped, not even a toast.
        assertNull(ShadowToast.getLatestToast());

        row(list, 2).performClick();
        Device.idle(400);
        // A recognised recipe opens a screen that shows its result text as content.
        assertEquals("Amoxicilina 500 mg", ((TextView) activity.findViewById(R.id.recipeContent)).getText().toString());
    }

    @Test
    public void withoutANetworkTheResultScreenShowsTheOfflineMessage() {
        PrpActivity activity = cameraScreen();
        // Turning the network off after launch means the check happens when the search runs.
        Device.setNetwork(false);

        search(activity, "Dipirona");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.internetProblemMessage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webResult).getVisibility());
        assertNull(RecognitionTest.loadedUrl(activity));
    }

    @Test
    public void aResultScreenLeftBeforeItsPageLoadsLoadsNothing() {
        PrpActivity activity = cameraScreen();
        openSearchField(activity);
        ((EditText) activity.findViewById(R.id.searchTextInput)).setText("Dipirona");
        activity.findViewById(R.id.searchTextButton).performClick();
        // Running the pending transactions creates the result screen and its WebView without the
        // 300 ms wait that search() uses, so back can leave before the page would load.
        activity.getSupportFragmentManager().executePendingTransactions();
        WebView web = activity.findViewById(R.id.webResult);

        activity.onBackPressed();
        Device.idle(300);

        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePagesFirstAndLookupErrorsShowTheOfflineMessage() {
        PrpActivity activity = cameraScreen();
        search(activity, "Dipirona");
        WebView web = activity.findViewById(R.id.webResult);
        // Two history entries let the first back press go back inside the WebView instead of
        // leaving the screen.
        shadowOf(web).pushEntryToHistory(RecognitionTest.loadedUrl(activity));
        shadowOf(web).pushEntryToHistory("http://m.pharmacy.example/produto/dipirona-500mg/");

        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ResultTextPhotoActivity);

        // A host-lookup error followed by the end of the page load switches the screen to the
        // offline message.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "http://m.pharmacy.example/");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.pharmacy.example/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.internetProblemMessage).getVisibility());

        // With the offline message showing, back leaves to the camera screen.
        activity.onBackPressed();
        Device.idle(400);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ClientActivity);
    }

    static PrpActivity cameraScreen() {
        // The launch uses an empty intent and adds no camera.
        return Device.launch(new Intent()).get();
    }

    /** The camera screen on a device with a camera, after the preview's first frame. */
    private PrpActivity cameraScreenWithCamera(String flashModes, String focusModes) {
        // The camera is added before launch so the screen opens it; showPreview then returns it
        // after the first frame.
        Device.addCamera(flashModes, focusModes);
        PrpActivity activity = cameraScreen();
        camera = Device.showPreview(activity);
        return activity;
    }

    /** The field opens and takes the focus, which the window reports. */
    static void openSearchField(PrpActivity activity) {
        activity.findViewById(R.id.searchTextButton).performClick();
        Device.idle(700);
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    static void openMenu(PrpActivity activity) {
        activity.findViewById(R.id.settingsButton).performClick();
        Device.idle(400);
    }

    static void showHowToFromTheMenu(PrpActivity activity) {
        openMenu(activity);
        activity.findViewById(R.id.netfarma_howto_button).performClick();
        Device.idle(400);
    }

    static void openSettings(PrpActivity activity) {
        activity.findViewById(R.id.netfarma_settings_button).performClick();
        Device.idle(400);
    }

    static ListView openHistory(PrpActivity activity) {
        activity.findViewById(R.id.historyButton).performClick();
        Device.idle(400);
        return activity.findViewById(R.id.flowHistoryList);
    }

    static View row(ListView list, int position) {
        // Each call builds a fresh row from the adapter, with no recycled view, so the rows can be
        // read without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    static void addHistory(String operationId, SearchType type, SearchStatus status, String resultText) {
        SearchHistory history = new SearchHistory(null, operationId, System.currentTimeMillis());
        history.setType(type);
        history.setStatus(status);
        history.setResultText(resultText);
        AppUtil.instance().updateHistory(history);
    }

    static void takePhotoAndCancel(PrpActivity activity) {
        // The picture shows no code, so only the photo confirmation appears, and it is answered
        // with cancel.
        Device.nextPicture(Device.photoShowing(null, null));
        activity.findViewById(R.id.captureCameraButton).performClick();
        Device.idle(0);
        RecognitionTest.answerPhotoConfirmation(activity, DialogInterface.BUTTON_NEGATIVE);
    }

    static void search(PrpActivity activity, String text) {
        openSearchField(activity);
        ((EditText) activity.findViewById(R.id.searchTextInput)).setText(text);
        // The button that opened the field also submits the typed text.
        activity.findViewById(R.id.searchTextButton).performClick();
        Device.idle(300);
    }
}
