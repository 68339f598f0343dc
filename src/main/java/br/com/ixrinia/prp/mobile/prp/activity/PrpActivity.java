/*
 * Hosts the app's single fragment container and runs the photo recognition flow. startNewPrpFlow
 * shows a progress dialog, starts recognition through PrpLib with this activity as the upload
 * callback and the result listener, and saves a SearchHistory entry. The upload and recognition
 * callbacks then update that entry's status and choose a dialog, the result screen or a system
 * notification; currentOperationId marks which flow is on screen. Navigation methods swap
 * fragments in R.id.main_fragment, and currentFragment tracks the visible one for back presses and
 * dialog forwarding. A launch from a notification carrying an operation id opens that result
 * directly instead of the first screen.
 */
package br.com.ixrinia.prp.mobile.prp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.client.ClientUtil;
import br.com.ixrinia.prp.mobile.client.UrlResultsUtil;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.data.SearchStatus;
import br.com.ixrinia.prp.mobile.data.SearchType;
import br.com.ixrinia.prp.mobile.interfaces.OnBackButtonPressed;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.lib.PrpLib;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.prp.core.PrpLibCore;
import br.com.ixrinia.prp.mobile.prp.notification.PhotoConfirmationFragment;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;
import br.com.ixrinia.prp.mobile.prp.util.AnimationPrpUtils;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;
import br.com.ixrinia.prp.mobile.prp.util.PrpScreen;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Não acessar este controller diretamente, sempre utilizar {@link PrpCommands}
 */
public class PrpActivity extends FragmentActivity implements PrpCommands, FragmentManager.OnBackStackChangedListener,
        PhotoConfirmationFragment.NoticeDialogListener, PrpLibCore.PrpOperationUploadCallback,
        PrpLibCore.PrpOperationRecognitionCallback {
    public MobileAppTracker mobileAppTracker;
    /**
     * Set just before the result text screen is shown, so the fragment can read it back through
     * getResultTextScreenInfo; resetFlowState clears it.
     */
    private ResultTextScreenInfo resultTextScreenInfo;
    /**
     * The fragment shown in R.id.main_fragment, used by onBackPressed and by the photo
     * confirmation callbacks to forward events.
     */
    private Fragment currentFragment = null;
    /**
     * One progress dialog reused across flows: its texts change from loading to processing when
     * the upload succeeds, and only then does it become cancelable.
     */
    private ProgressDialog v2StatusProgress;
    private AlertDialog erroNetwork;
    /**
     * Built without title or message; every caller sets the message just before showing it.
     */
    private AlertDialog operationFailed;
    private AlertDialog genericErrorMessage;
    private AlertDialog recipeSuccessMessage;
    private AlertDialog serverMaintenanceMessage;
    private static final String TAG = "Client.PrpActivity";
    private static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    private static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";
    /**
     * Operation id returned by startRecognition for the flow on screen; the success callbacks
     * compare against it, and it is null after resetFlowState.
     */
    private String currentOperationId;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prp_main_screen);
        // Called before any AppUtil.instance() or PrpImageUtil.instance() call in this class.
        PrpImageUtil.forceInit(this);
        AppUtil.forceInit(this);
        Log.d(TAG, "ON CREATE PRPActivity");
        // PrpLib is initialised here, before the PrpLib.instance() calls further down this method.
        PrpLib.inicialize(this, "NetFarmaPhotos");
        MobileAppTracker.init(getApplicationContext(), ADVERTISER_ID, CONVERSION_KEY);
        mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setReferralSources(this);
        // A non-empty stored push id is registered with PrpLib and also makes the tracker count
        // this as an existing user.
        String id = AppUtil.instance().getPushNotificationId();
        if (!id.equals("")) {
            PrpLib.instance().registerPushNotificationId(id);
        }
        boolean isExistingUser = !id.equals("");
        if (isExistingUser) {
            mobileAppTracker.setExistingUser(true);
        }
        // getAdvertisingIdInfo blocks, and Play services does not allow it on the main thread, so
        // it runs on its own thread; any failure is only logged and the tracker gets no
        // advertising id.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (IOException e) {
                    Log.e(TAG, "IOException at getAdvertisingIdInfo");
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e(TAG, "GooglePlayServicesNotAvailableException at getAdvertisingIdInfo");
                } catch (GooglePlayServicesRepairableException e) {
                    Log.e(TAG, "GooglePlayServicesRepairableException at getAdvertisingIdInfo");
                }
            }
        }).start();
        // Registered so onBackStackChanged can keep currentFragment in step after pops.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        SearchHistory notificationHistory = null;
        // A launch from a notification may carry a request id, which PrpLib maps to an operation
        // id; otherwise the operation id extra set by generateNotification is read directly.
        // Example: an intent from generateNotification has no request id, so requestId is null and
        // operationID comes from the second extra.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String requestId = getIntent().getExtras().getString("app.util.operation.notification.request.id");
            String operationID = null;
            if (requestId != null)
                operationID = PrpLib.instance().getIdForPushNotificationId(requestId);
            if (operationID == null)
                operationID = getIntent().getExtras().getString("app.util.operation.notification");
            if (operationID != null) {
                notificationHistory = AppUtil.instance().getHistory(operationID);
            }
        }
        // The first screen is added only on a fresh start that is not from a notification; on
        // recreation the fragment manager restores the previous screen, and a notification start
        // gets its screen below.
        if (savedInstanceState == null && notificationHistory == null) {
            Fragment newFragment = ClientUtil.instance().getFirstScreenApp();
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, newFragment).commit();
            currentFragment = newFragment;
        }
        // Not cancelable while the image loads; onUploadSuccess makes it cancelable for the
        // processing phase.
        v2StatusProgress = new ProgressDialog(this);
        v2StatusProgress.setTitle(getString(R.string.client_message_loading_image));
        v2StatusProgress.setMessage(getString(R.string.client_message_wait_please));
        v2StatusProgress.setCancelable(false);
        v2StatusProgress.setCanceledOnTouchOutside(false);

        // All four prebuilt dialogs share the same behaviour: cancelable, with an OK button that
        // cancels and dismisses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.client_message_generic_error_occurred));
        builder.setMessage(getString(R.string.client_message_generic_error_occurred_detail));
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.client_message_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        genericErrorMessage = builder.create();

        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(getString(R.string.client_message_can_not_access_internet));
        builder2.setMessage(getString(R.string.client_message_required_internet_for_operation));
        builder2.setCancelable(true);
        builder2.setPositiveButton(
                getString(R.string.client_message_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        erroNetwork = builder2.create();

        final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setTitle(getString(R.string.client_message_server_maintenance));
        builder3.setMessage(getString(R.string.client_message_try_later_please));
        builder3.setCancelable(true);
        builder3.setPositiveButton(
                getString(R.string.client_message_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        serverMaintenanceMessage = builder3.create();

        final AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
        builder4.setTitle(getString(R.string.client_message_recipe_sent_success));
        builder4.setMessage(getString(R.string.client_message_recipe_result_will_be_sent_soon));
        builder4.setCancelable(true);
        builder4.setPositiveButton(
                getString(R.string.client_message_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        recipeSuccessMessage = builder4.create();
        // A PRODUCT history opens the text result and a RECIPE history the recipe screen; for any
        // other type nothing is added here.
        if (notificationHistory != null) {
            SearchType st = notificationHistory.getType();
            if (st.equals(SearchType.PRODUCT))
                showOnlyResult(notificationHistory);
            else if (st.equals(SearchType.RECIPE)) {
                showOnlyRecipeResult(notificationHistory);
            }
        }
        final AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
        builder5.setCancelable(true);
        builder5.setPositiveButton(
                getString(R.string.client_message_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        operationFailed = builder5.create();


    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "DESTROY PrpActivity");
        // onStop leaves these two shown; they are dismissed here so their window does not outlive
        // the activity.
        operationFailed.dismiss();
        recipeSuccessMessage.dismiss();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // The flag is true between onResume and onPause, so it holds only while this activity is
        // in the foreground.
        AppUtil.instance().mainActivityRunning(true);
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        // Each resume is counted as a tracker session.
        mobileAppTracker.measureSession();
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppUtil.instance().mainActivityRunning(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        v2StatusProgress.dismiss();
        genericErrorMessage.dismiss();
        erroNetwork.dismiss();
        serverMaintenanceMessage.dismiss();
        super.onStop();
    }

    /**
     * After this, the success callbacks no longer match any late callback for the failed flow, so
     * those only update its history entry.
     */
    private void resetFlowState() {
        currentOperationId = null;
        resultTextScreenInfo = null;
    }

    /**
     * Put in the container without the back stack, so it becomes the root screen when opened from a
     * notification; it replaces the screen restored when the activity is recreated.
     */
    void showOnlyResult(SearchHistory notificationHistory) {
        Log.d(TAG, "normal flowwww!!");
        // The text comes from the stored history, so no new recognition is made; the fragment
        // reads it through getResultTextScreenInfo.
        resultTextScreenInfo = new ResultTextScreenInfo(UrlResultsUtil.PRP_PHOTO_RESULT, null, notificationHistory.getResultText());
        Fragment newFragment = ClientUtil.instance().getScreen(PrpScreen.RESULT_TEXT);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, newFragment).commit();
        currentFragment = newFragment;
    }

    /**
     * Exibe apenas o resultado de uma receita (no lugar da tela restaurada, se houver)
     */
    void showOnlyRecipeResult(SearchHistory searchHistory) {
        Log.d(TAG, "recipe flowwww!!");
        Fragment newFragment = ClientUtil.instance().getScreen(PrpScreen.RESULT_RECIPE);
        // The operation id goes under the same key that the notification intent uses, which the
        // recipe screen receives as its argument.
        Bundle bundle = new Bundle();
        bundle.putString("app.util.operation.notification", searchHistory.getOperationId());
        newFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, newFragment).commit();
        currentFragment = newFragment;
    }

    @Override
    public void onBackPressed() {
        // A fragment implementing OnBackButtonPressed gets the press first; when
        // backPressedIfPossible returns true it has handled it and the activity does not pop.
        // Example: true gives canBackPress false, so super.onBackPressed is skipped.
        boolean canBackPress = true;
        if (currentFragment instanceof OnBackButtonPressed) {
            canBackPress = !((OnBackButtonPressed) currentFragment).backPressedIfPossible();
        }
        if (canBackPress) {
            super.onBackPressed();
        }
    }

    @Override
    public void startNewPrpFlow(Uri photo) {
        // The texts are reset because a previous flow's onUploadSuccess left the processing texts
        // on the shared dialog.
        v2StatusProgress.setTitle(getString(R.string.client_message_loading_image));
        v2StatusProgress.setMessage(getString(R.string.client_message_wait_please));
        v2StatusProgress.show();
        // The id returned here keys both the result listener and the history entry, so every later
        // callback is matched by it.
        currentOperationId = PrpLib.instance().startRecognition(photo, this);
        PrpLib.instance().addRecognitiononResultListenerFor(currentOperationId, this);
        AppUtil ap = AppUtil.instance();
        // A compressed copy serves as the history image; the entry is stamped with the current
        // time in milliseconds since the epoch.
        File imageHistory = PrpImageUtil.instance().compressImage(photo, PrpImageUtil.ImageProperties.IMAGE_HISTORY);
        SearchHistory history = new SearchHistory(Uri.fromFile(imageHistory).getPath(), currentOperationId, Calendar.getInstance().getTime().getTime());
        ap.updateHistory(history);
    }

    @Override
    public ResultTextScreenInfo getResultTextScreenInfo() {
        return resultTextScreenInfo;
    }

    private void showResultScreen(ResultTextScreenInfo resultInfo) {
        // Stored before the transaction so the new result fragment can read it; a getShowAnimation
        // of -1 selects the screen's own animation.
        resultTextScreenInfo = resultInfo;
        showNewFragment(PrpScreen.RESULT_TEXT, resultInfo.getShowAnimation(), null);
    }

    @Override
    public void showResult(ResultTextScreenInfo resultInfo) {
        showResultScreen(resultInfo);
    }

    private void showNewFragment(PrpScreen prpScreen, int showAnimation, Bundle bundle) {
        Fragment newFragment = ClientUtil.instance().getScreen(prpScreen);
        // Arguments must be set before the fragment is added by the transaction below.
        if (bundle != null)
            newFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // -1 means the screen's own configured animation
        if (showAnimation == -1)
            ft = ClientUtil.instance().setConfigScreenAnimation(prpScreen, ft);
        else
            ft = AnimationPrpUtils.configSlideAnimation(ft, showAnimation);
        // Replace whatever is in the fragment_container view with this fragment
        ft.replace(R.id.main_fragment, newFragment);
        // Add the transaction to the back stack so the user can navigate back
        ft.addToBackStack(null);
        // Commit the transaction
        ft.commit();

    }

    @Override
    public void backPressed() {
        onBackPressed();
    }

    /**
     * These four wrappers pass the caller's animation value through unchanged; -1 selects each
     * screen's configured animation.
     */
    @Override
    public void showHistory(int showAnimation) {
        showNewFragment(PrpScreen.HISTORY, showAnimation, null);
    }

    @Override
    public void showMenu(int showAnimation) {
        showNewFragment(PrpScreen.MENU, showAnimation, null);
    }

    @Override
    public void showConfig(int showAnimation) {
        showNewFragment(PrpScreen.CONFIG, showAnimation, null);
    }

    @Override
    public void showCamera(int showAnimation) {
        showNewFragment(PrpScreen.CAMERA, showAnimation, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showRecipeResult(SearchHistory searchHistory) {
        // Unlike showOnlyRecipeResult, this goes on the back stack and always uses slide animation
        // value 1.
        Bundle bundle = new Bundle();
        bundle.putString("app.util.operation.notification", searchHistory.getOperationId());
        showNewFragment(PrpScreen.RESULT_RECIPE, 1, bundle);
    }

    /**
     * Builds an auto-cancel notification with the default sound that, when tapped, starts mainAct
     * with the operation id extra that onCreate reads to open the result. With request code 0,
     * FLAG_UPDATE_CURRENT and notify id 0, each call reuses the same PendingIntent and replaces
     * its extras and the shown notification. Example: results for two operations in a row leave
     * one notification, pointing to the second id.
     */
    public void generateNotification(Context ctx, String operationId, Class<? extends Activity> mainAct, int iconId, int titleId, int textId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(iconId)
                        .setContentTitle(ctx.getString(titleId))
                        .setContentText(ctx.getString(textId))
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(ctx, mainAct);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        resultIntent.putExtra("app.util.operation.notification", operationId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adding mainAct's declared parent stack lets back navigation from the opened screen
        // follow those parents.
        stackBuilder.addParentStack(mainAct);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onBackStackChanged() {
        // Keeps currentFragment in step with what the container shows after a back-stack pop, since
        // back and dialog handling use it.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Uri photo) {
        // The dialog is dismissed first; the click then goes to the current fragment only if it
        // listens for it, and is dropped otherwise.
        dialog.dismissAllowingStateLoss();
        if (currentFragment != null && currentFragment instanceof PhotoConfirmationFragment.NoticeDialogListener) {
            ((PhotoConfirmationFragment.NoticeDialogListener) currentFragment).onDialogPositiveClick(dialog, photo);
        }

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        if (currentFragment != null && currentFragment instanceof PhotoConfirmationFragment.NoticeDialogListener) {
            ((PhotoConfirmationFragment.NoticeDialogListener) currentFragment).onDialogNegativeClick(dialog);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUploadSuccess(String operationId, PrpStatus status, String message) {
        // Only the flow on screen switches the dialog to the processing texts; the history entry
        // becomes PROCESSING_IMAGE for any id.
        if (currentOperationId != null && currentOperationId.equals(operationId)) {
            v2StatusProgress.setTitle(getString(R.string.client_message_processing_image));
            v2StatusProgress.setMessage(getString(R.string.client_message_processing_image_wait));
            v2StatusProgress.setCancelable(true);
        }
        AppUtil ap = AppUtil.instance();
        SearchHistory history = ap.getHistory(operationId);
        history.setStatus(SearchStatus.PROCESSING_IMAGE);
        ap.updateHistory(history);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUploadFailed(String operationId, PrpStatus status, String failMessage) {
        Log.d(TAG, "UPLOAD com  ERRO: " + status.toString() + " - " + failMessage + " (" + operationId + ")");
        // Chosen by status and not by id: a network error shows the network dialog, maintenance or
        // unsupported version shows the server's message, and anything else shows the generic
        // error.
        if (status == PrpStatus.ERROR_NETWORK) {
            v2StatusProgress.dismiss();
            erroNetwork.show();
        } else if (status == PrpStatus.ERROR_SERVER_MAINTENANCE || status == PrpStatus.ERROR_UNSUPPORTED_VERSION) {
            v2StatusProgress.dismiss();
            operationFailed.setMessage(failMessage);
            operationFailed.show();
        } else {
            v2StatusProgress.dismiss();
            genericErrorMessage.show();
        }

        // The flow is reset and its history is saved as FAILED whichever dialog was shown.
        resetFlowState();
        AppUtil ap = AppUtil.instance();
        SearchHistory history = ap.getHistory(operationId);
        history.setStatus(SearchStatus.FAILED);
        ap.updateHistory(history);


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecognitionSuccess(String operationId, JSONObject jsonResult, PrpStatus status, String message, String productRecognizedDescription) {
        AppUtil ap = AppUtil.instance();
        SearchHistory history = ap.getHistory(operationId);
        // A result sent by push counts as a recipe only when the JSON's "client" field matches
        // this value; a missing field or a null jsonResult leaves the type unchanged.
        if (status.equals(PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH) && jsonResult != null && jsonResult.optString("client").equals("netfarma-receitas")) {
                history.setType(SearchType.RECIPE);
        }

        // Both recognized statuses store the description and RECOGNIZED; other statuses leave the
        // status for the branches below.
        if (status.equals(PrpStatus.PRODUCT_RECOGNIZED) || status.equals(PrpStatus.PRODUCT_RECOGNIZED_BUT_OUT_OF_DATE)) {
            history.setStatus(SearchStatus.RECOGNIZED);
            history.setResultText(productRecognizedDescription);
        }

        // The UI path runs only for the flow on screen while the UI is running. Example:
        // PRODUCT_RECOGNIZED there dismisses the progress and opens the result screen with the
        // description; a push result opens the recipe message, or for a non-recipe marks the entry
        // FAILED with the expired-time message.
        if ((currentOperationId != null && currentOperationId.equals(operationId)) && AppUtil.instance().isUIApplicationRunning()) {
            v2StatusProgress.dismiss();
            if (status.equals(PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH)) {
                if(history.getType().equals(SearchType.RECIPE)){
                    recipeSuccessMessage.setMessage(message);
                    recipeSuccessMessage.show();
                }else {
                    history.setStatus(SearchStatus.FAILED);
                    operationFailed.setMessage(getString(R.string.client_processing_time_expired));
                    operationFailed.show();
                }
            } else {
                ResultTextScreenInfo resultInfo = new ResultTextScreenInfo(UrlResultsUtil.PRP_PHOTO_RESULT, null, productRecognizedDescription);
                showResultScreen(resultInfo);
            }
        } else {
            // Off screen, results sent by push raise no notification here; any other status
            // notifies so the user can open the result later.
            if (!status.equals(PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH))
                generateNotification(this, operationId, PrpActivity.class, R.drawable.logo_app, R.string.app_name, R.string.client_message_notification_message);
        }
        // Saved once at the end so every change above, including FAILED set in the UI branch, is
        // stored together.
        ap.updateHistory(history);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecognitionFailed(String operationId, PrpStatus status, String failMessage) {
        AppUtil ap = AppUtil.instance();
        SearchHistory history = ap.getHistory(operationId);
        // Reset for any id, so a failure of some other operation also clears the flow on screen.
        resetFlowState();
        Log.d(TAG, "Reconhecimento com erro: " + status.toString() + " - " + failMessage + " (" + operationId + ")");
        // Statuses in isError mark the entry FAILED; maintenance, unsupported version and network
        // show the server's message, and the rest show the generic error. Any other status counts
        // as NOT_RECOGNIZED and shows the failure message. Example: ERROR_NETWORK here shows
        // operationFailed with failMessage, unlike the upload path.
        if (isError(status)) {
            v2StatusProgress.dismiss();
            history.setStatus(SearchStatus.FAILED);
            if (status == PrpStatus.ERROR_SERVER_MAINTENANCE || status == PrpStatus.ERROR_UNSUPPORTED_VERSION || status == PrpStatus.ERROR_NETWORK) {
                operationFailed.setMessage(failMessage);
                operationFailed.show();
            } else {
                genericErrorMessage.show();
            }

        } else {
            history.setStatus(SearchStatus.NOT_RECOGNIZED);
            v2StatusProgress.dismiss();
            operationFailed.setMessage(failMessage);
            operationFailed.show();
        }
        ap.updateHistory(history);
    }

    private boolean isError(PrpStatus status) {
        // True only for these ten statuses, including UNKOWN; every other status is handled as a
        // not-recognized outcome.
        return (status == PrpStatus.ERROR_REQUEST_EMPTY_PICTURE ||
                status == PrpStatus.ERROR_REQUEST_INVALID_KEY ||
                status == PrpStatus.ERROR_REQUEST_INVALID_PARAMS ||
                status == PrpStatus.ERROR_SERVER_MAINTENANCE ||
                status == PrpStatus.ERROR_REQUEST_NOT_FOUND ||
                status == PrpStatus.ERROR_UNSUPPORTED_VERSION ||
                status == PrpStatus.ERROR_SERVER ||
                status == PrpStatus.ERROR_NETWORK ||
                status == PrpStatus.ERROR_UNKOWN ||
                status == PrpStatus.UNKOWN);
    }

    static {
        // Runs once when the class loads, before any instance is created; System.loadLibrary
        // throws UnsatisfiedLinkError if the native library is absent.
        System.loadLibrary("iconv");
    }
}
