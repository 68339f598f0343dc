package br.com.ixrinia.prp.mobile.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.interfaces.OnBackButtonPressed;
import br.com.ixrinia.prp.mobile.interfaces.OnFinished;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.interfaces.SimpleOperation;
import br.com.ixrinia.prp.mobile.prp.barcode.BarCodeUtil;
import br.com.ixrinia.prp.mobile.prp.notification.PhotoConfirmationFragment;
import br.com.ixrinia.prp.mobile.prp.operation.PrpMessage;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

import java.util.List;

/**
 * Base fragment for the camera screen. The camera is opened on resume and released on pause, and
 * subclasses supply the UI reactions through the abstract hooks. The host activity must implement
 * PrpCommands.
 */
public abstract class PhotoCameraActivity extends Fragment implements OnBackButtonPressed,
        PhotoConfirmationFragment.NoticeDialogListener {

    /**
     * Only valid after onCreateView has inflated mainView; called earlier it throws a
     * NullPointerException.
     */
    protected View findViewById(int id) {
        return this.mainView.findViewById(id);
    }

    private static final int ORIENTATION_PORTRAIT_NORMAL = 90;
    private CameraPreview mPreview;
    /**
     * Stays -1 when no usable camera was found, and openCamera then does nothing.
     */
    private int cameraId = -1;
    private AlertDialog barCodeConfirmation;
    /**
     * Becomes true only after the first preview frame arrives; canUseCamera depends on it, so
     * capture buttons stay inert until the preview is actually showing.
     */
    private boolean firstFramePreviewCreated = false;
    public static final String TAG = "Client.PhotoCameraActivity";
    private boolean canUseFlash = false;
    private View loadingCamera;
    private AlphaAnimation showAnimation;
    private AlphaAnimation hideAnimation;
    private View mainView;
    private PrpCommands prpController;
    private FrameLayout previewCamera;
    private SimpleOperation<Void, CameraResult> onBarCodeClickCallback;
    private Handler myHandler;


    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the delayed camera open runs on the main thread.
        this.myHandler = new Handler(getActivity().getMainLooper());
        // Runs in onCreate, so the toast and the camera search happen once per fragment instance,
        // not on every resume.
        checkCamera();
        Log.d(TAG, "ON CREATE");
    }


    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host activity does not implement PrpCommands.
        this.prpController = (PrpCommands) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mainView = inflater.inflate(R.layout.photo_camera, container, false);
        previewCamera = (FrameLayout) this.mainView.findViewById(R.id.camera_preview);
        this.loadingCamera = this.findViewById(R.id.loadingCamera);
        configAnimationCamera();
        return this.mainView;
    }

    private void configAnimationCamera() {
        this.hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.hideAnimation.setDuration(500);
        this.hideAnimation.setFillAfter(true);


        this.showAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.showAnimation.setDuration(250);
        this.showAnimation.setFillAfter(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "ON RESUME");
        // A new preview is built on every resume because onPause has released the previous camera.
        mPreview = new CameraPreview(this.getActivity());
        mPreview.onSurfaceCreated(new OnFinished<PrpMessage>() {
            @Override
            public void Do(PrpMessage result) {
                // A new surface means a new preview, so the loading overlay must wait again for a
                // first frame.
                PhotoCameraActivity.this.firstFramePreviewCreated = false;
                // The camera is opened 300 ms after the surface exists, and only if the app UI is
                // still running; onPause drops this pending open, so a pause in that window does not
                // open a camera nobody will release.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtil.instance().isUIApplicationRunning()) {
                            openCamera();
                        }
                    }
                }, 300);
            }
        });

        mPreview.onStartPreview(new OnFinished<PrpMessage>() {
            @Override
            public void Do(PrpMessage result) {
                if (!firstFramePreviewCreated) {
                    // This one-shot frame callback hides the loading overlay on the first real
                    // frame and then removes itself, so later frames cost nothing here.
                    mPreview.setPreviewCallback(new Camera.PreviewCallback() {

                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            Log.d(TAG, "Framae Gerado");

                            if (!firstFramePreviewCreated) {
                                firstFramePreviewCreated = true;
                                loadingCamera.startAnimation(hideAnimation);
                                mPreview.setPreviewCallback(null);
                            }
                        }
                    });
                }
            }
        });
        // Drops the preview from the previous resume before adding the new one.
        previewCamera.removeAllViews();
        previewCamera.addView(mPreview);
    }


    @Override
    public void onPause() {
        // Shows the loading overlay again so the next resume starts covered until a frame arrives.
        this.loadingCamera.startAnimation(this.showAnimation);
        Log.d(TAG, "ON PAUSE");
        myHandler.removeCallbacksAndMessages(null);
        releaseCameraAndPreview();
        super.onPause();
    }

    private void openCamera() {

        Log.d(TAG, "OPEN CAMERA " + cameraId);
        // A negative id means checkCamera found no camera.
        if (cameraId >= 0) {
            Camera openedCamera = this.safeCameraOpen(cameraId);
            if (openedCamera != null) {
                mPreview.setCamera(openedCamera);
            }
        }
    }

    /**
     * Indicate if is possivel to use camera when click it.
     *
     * @return True if can use camera to capture photo or barcode.
     */
    public boolean canUseCamera() {
        // Both conditions are required, since a camera can be open before any frame has been
        // drawn.
        return mPreview.mCamera != null && firstFramePreviewCreated;
    }

    /**
     * Search a camera. Try to find the back camera, if have two on device. If
     * not, try to return to device camera. If not, show a message that have no
     * camera on device.
     */
    private void checkCamera() {

        if (!this.checkCameraHardware(this.getActivity())) {
            Toast.makeText(this.getActivity(), "No camera on this device", Toast.LENGTH_LONG).show();
        } else {
            this.cameraId = findBackOrFacingCamera();
            if (cameraId < 0) {
                Toast.makeText(this.getActivity(), "No camera found.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Get the best camera id. Try to find the back camera, if have two on
     * device. If not, try to return to device camera. If no have camera, return
     * -1
     *
     * @return the camera id
     */
    private int findBackOrFacingCamera() {

        int id = -1;

        // Search for the back camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            // Takes the first back-facing camera. With exactly one camera, that camera is taken
            // whatever way it faces.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || numberOfCameras == 1) {
                Log.d(TAG, "Camera found");
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Release the camera for other applications.
     */
    private void releaseCameraAndPreview() {
        if (mPreview != null) {
            mPreview.resetCameraState();
            mPreview.setCamera(null);
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     *
     * @return a {@link Camera} object or null if cant be open.
     */
    private Camera safeCameraOpen(int camera) {
        Camera c = null;
        // Releases any camera held by the preview first; Camera.open fails while the device is
        // still open.
        releaseCameraAndPreview();
        try {
            c = Camera.open(camera);
            if (c != null) {
                /* Set Portrait mode. */
                c.setDisplayOrientation(ORIENTATION_PORTRAIT_NORMAL);

                Camera.Parameters camParams = c.getParameters();
                List<String> flashModes = camParams.getSupportedFlashModes();

                /* Can use flash. */
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF) &&
                        (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) ||
                                flashModes.contains(Camera.Parameters.FLASH_MODE_ON) ||
                                flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))) {
                    this.canUseFlash = true;

                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    c.setParameters(camParams);

                    this.showFlashButton();
                }

                /*
                 * Change the focus mode according to the state of the
                 * preview.
                 */
                mPreview.changeCameraFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        } catch (Exception e) {
            // Any open failure, such as the camera being in use, is logged and null is returned,
            // so the caller keeps the preview without a camera.
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }

        return c;
    }

    /***
     * Set OnclickListner on take photo button.
     *
     * @return The {@link View.OnClickListener} to be set on take photo button.
     */
    protected View.OnClickListener getTakePhotoClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseCamera()) {
                    mPreview.takePicture(new SimpleOperation<Void, CameraResult>() {
                        @Override
                        public void onStart(Void start) {
                            PhotoCameraActivity.this.onPhotoTakeStart();
                        }

                        @Override
                        public void onFinished(CameraResult cameraResult) {
                            // A barcode takes priority over the photo; the photo is offered only
                            // if the barcode confirmation is cancelled.
                            if (cameraResult.wasBarCodeFound()) {
                                showBarCodeConfirmation(cameraResult, false);
                            } else if (cameraResult.wasPhotoTaken()) {
                                showPhotoConfirmation(cameraResult);
                            }
                        }
                    });

                    Log.d(TAG, "OnClick Take Photo");
                }
            }
        };
    }

    /**
     * Show an alert asking for user confirmation of the photo taken.
     *
     * @param cameraResult The photo taken.
     */
    public void showPhotoConfirmation(CameraResult cameraResult) {
        // Create an instance of the dialog fragment and show it
        Bundle args = new Bundle();
        // Assumes a photo was taken; getPhotoTaken must be non-null here.
        args.putString("photo", cameraResult.getPhotoTaken().getPath());
        args.putInt("message_confirmation", R.string.photo_confirmation_upload);

        PhotoConfirmationFragment dialog = new PhotoConfirmationFragment();
        dialog.setArguments(args);
        dialog.show(this.getActivity().getSupportFragmentManager(), "PhotoConfirmationFragment");
    }


    /**
     * Show an alert asking for user confirmation of the bar code found, when a
     * product is known for it.
     *
     * @param cameraResult The bar code found.
     */
    public void showBarCodeConfirmation(final CameraResult cameraResult, final boolean scanningBarCode) {
        String barCode = cameraResult.getBarCodeFound();
        if (barCode != null) {
            BarCodeUtil.ProductInfo product = BarCodeUtil.getProductByBarCode(this.getActivity(), barCode);

            if (scanningBarCode) {
                // In scan mode the callback is notified here; the scan click handler notifies it
                // only of a scan without a result.
                onBarCodeClickCallback.onFinished(cameraResult);
            }

            if (product != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setMessage(this.getString(R.string.barcode_confirmation_search, product.name()));
                builder.setPositiveButton(R.string.photo_confirmation_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (!scanningBarCode) {
                                    cancelPhotoConfirmation();
                                }
                                barCodeConfirmation.dismiss();

                                PhotoCameraActivity.this.onBarCodeFound(cameraResult.getBarCodeFound());
                            }
                        });
                builder.setNegativeButton(R.string.photo_confirmation_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (scanningBarCode) {
                                    // In scan mode there is no photo to fall back to, so no result
                                    // is passed and nothing is shown.
                                    PhotoCameraActivity.this.cancelBarCodeConfirmation(CameraResult.noResult());
                                } else {
                                    // In photo mode the barcode is discarded and the taken photo
                                    // is offered for confirmation instead.
                                    PhotoCameraActivity.this.cancelBarCodeConfirmation(cameraResult);
                                }
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PhotoCameraActivity.this.cancelBarCodeConfirmation(CameraResult.noResult());
                        if (!scanningBarCode) {
                            cancelPhotoConfirmation();
                        }
                    }
                });
                barCodeConfirmation = builder.create();
                barCodeConfirmation.show();
            } else {
                if (!scanningBarCode) {
                    cancelPhotoConfirmation();
                }
                onBarCodeFound(cameraResult.getBarCodeFound());
            }
        }

    }

    /**
     * Cancel the photo confirmation, and restore the camera preview.
     */
    private void cancelPhotoConfirmation() {
        // Null tells the subclass the capture ended without a confirmed photo.
        this.onPhotoTakeFinished(null);
    }


    /***
     * Cancel the barCode confirmation alert and try to show the photo.
     */
    private void cancelBarCodeConfirmation(CameraResult cameraResult) {

        if (barCodeConfirmation != null && barCodeConfirmation.isShowing()) {
            // Closed here by the code, not by the user: its cancel listener, which also ends the
            // photo capture, must not run.
            barCodeConfirmation.setOnCancelListener(null);
            barCodeConfirmation.cancel();
            barCodeConfirmation.dismiss();
        }

        // Clears the barcode so the result is treated as a plain photo from here on.
        cameraResult.cancelBarCode();
        if (!cameraResult.hasNoResult() && cameraResult.wasPhotoTaken()) {
            this.showPhotoConfirmation(cameraResult);
        }
    }

    /***
     * Return the {@link View.OnClickListener} to be set on click into flash button.
     *
     * @return The {@link View.OnClickListener} to be set on flash button.
     */
    protected View.OnClickListener getFlashButtonClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseCamera() && canUseFlash) {
                    // The button's selected state records whether the flash is lit. Torch is
                    // preferred, then auto, then on.
                    boolean isOn = view.isSelected();

                    Camera camera = mPreview.mCamera;
                    Camera.Parameters params = camera.getParameters();
                    List<String> flashModes = params.getSupportedFlashModes();

                    if (flashModes != null) {
                        if (isOn) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        }
                        camera.setParameters(params);
                    }

                    // Toggled even when no supported modes are reported, so the button state can
                    // drift from the camera.
                    view.setSelected(!isOn);
                }
            }
        };
    }

    /***
     * Set onClick on scan barcode Button.
     * Try to read the barCode using the camera preview.
     * Before reading, changes the focus mode of the camera to macro.
     *
     * @param onBarCodeClickCallback SimpleOperation --- OnFinished callback to be called after the barcode be scanned.
     * @return The {@link View.OnClickListener} to be set on click into scan barcode button.
     */
    protected View.OnClickListener getBarCodeScannerClickHandler(final SimpleOperation<Void, CameraResult> onBarCodeClickCallback) {
        // Stored in a field so showBarCodeConfirmation can notify it in scan mode.
        this.onBarCodeClickCallback = onBarCodeClickCallback;

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canUseCamera()) {
                    mPreview.scanBarCode(new SimpleOperation<Void, CameraResult>() {
                        @Override
                        public void onStart(Void start) {
                            // Macro focus is set before scanning so close-up barcodes come out
                            // sharp.
                            mPreview.changeCameraFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                            onBarCodeClickCallback.onStart(null);
                        }

                        @Override
                        public void onFinished(CameraResult result) {
                            if (!result.hasNoResult()) {
                                showBarCodeConfirmation(result, true);
                            } else {
                                onBarCodeClickCallback.onFinished(result);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Starts a new PRP flow with the given photo.
     */
    public void startNewPrpFlow(final Uri photoTaken) {
        this.prpController.startNewPrpFlow(photoTaken);
    }

    /**
     * Called before the photo was selected and a time consuming operation (Reading the barcode, or taking photo) was
     * started to be done.
     */
    protected abstract void onPhotoTakeStart();


    /**
     * History Screen.
     */
    protected void showHistoryScreen() {
        // -1 is passed through unchanged to the controller.
        this.prpController.showHistory(-1);
    }

    /***
     * Show menu screen
     */
    protected void showMenuScreen() {
        this.prpController.showMenu(-1);
    }

    /***
     * Show result screen
     */
    protected void showResultScreen(ResultTextScreenInfo resultInfo) {
        this.prpController.showResult(resultInfo);
    }


    @Override
    public boolean backPressedIfPossible() {
        return this.mPreview.backPressedIfPossible();
    }


    /**
     * Called when should show flash button.
     */
    protected abstract void showFlashButton();

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Uri photo) {
        // Dismissed allowing state loss so a click that lands after state is saved does not throw.
        dialog.dismissAllowingStateLoss();
        this.onPhotoTakeFinished(photo);
    }

    /**
     * Called after the photo confirmation ends.
     *
     * @param photo The confirmed photo, or null if the confirmation was canceled.
     */
    protected abstract void onPhotoTakeFinished(Uri photo);

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        cancelPhotoConfirmation();

    }

    /**
     * Called after a bar code is found and accepted.
     *
     * @param barCode The bar code found.
     */
    protected abstract void onBarCodeFound(String barCode);
}
