package br.com.ixrinia.prp.mobile.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import br.com.ixrinia.prp.mobile.interfaces.OnFinished;
import br.com.ixrinia.prp.mobile.interfaces.SimpleOperation;
import br.com.ixrinia.prp.mobile.prp.operation.PrpMessage;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Superfície que mostra a imagem da câmera. Tira a foto (salva pelo {@link PhotoHandler}) e lê
 * códigos de barras, das imagens da pré-visualização ou da foto tirada.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Client.CameraPreview";
    /**
     * Photos are read for a bar code at about this width, enough for a code that fills part of it.
     */
    private static final int BAR_CODE_PHOTO_WIDTH = 1280;

    /**
     * Owned by this view once passed to setCamera; the next setCamera call stops and releases it.
     */
    Camera mCamera;
    /**
     * True only between surfaceCreated and surfaceDestroyed. setPreviewDisplay needs a live
     * surface, so the preview starts only while this is set.
     */
    private boolean hasSurface = false;
    /**
     * Null until changeCameraFocusMode runs; after that it is reapplied to every camera passed to
     * setCamera.
     */
    private String focusMode;
    private Camera.PreviewCallback previewCallback;
    /**
     * Non-null exactly while a scan runs. The scan then owns the camera's preview callback, and
     * previewCallback waits here until resetCameraState puts it back.
     */
    private SimpleOperation<Void, CameraResult> scanOperation;
    private OnFinished<PrpMessage> onSurfaceCreated;
    private OnFinished<PrpMessage> onStartPreview;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void onSurfaceCreated(OnFinished<PrpMessage> onSurfaceCreated) {
        this.onSurfaceCreated = onSurfaceCreated;
    }

    public void onStartPreview(OnFinished<PrpMessage> onStartPreview) {
        this.onStartPreview = onStartPreview;
    }

    /**
     * Takes the camera the preview shows; null releases the current one. With a surface already
     * there the preview starts at once, otherwise when the surface is created.
     */
    public void setCamera(Camera camera) {
        // Stop and drop the callback before release, since a released camera cannot be used again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }
        mCamera = camera;
        if (mCamera != null) {
            // Applied before the preview starts, so the first frames already use the chosen mode.
            applyFocusMode();
            if (hasSurface) {
                startPreview();
            }
        }
    }

    /**
     * The callback gets each preview frame while no bar code scan is running.
     */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        // During a scan the scanner keeps the camera's callback; this one is only stored and
        // handed over when the scan ends.
        if (mCamera != null && scanOperation == null) {
            mCamera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * Ends a running bar code scan, without a result, and goes back to automatic focus.
     */
    public void resetCameraState() {
        scanOperation = null;
        if (mCamera != null) {
            // Replacing the scanner's callback means later frames are no longer decoded.
            mCamera.setPreviewCallback(previewCallback);
        }
        // A scan may have switched the focus, for instance to macro. Auto is stored even with no
        // camera, so the next camera gets it too.
        changeCameraFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * The mode is kept for the next camera too; a camera that does not support it keeps its own.
     */
    public void changeCameraFocusMode(String focusMode) {
        this.focusMode = focusMode;
        applyFocusMode();
    }

    private void applyFocusMode() {
        if (mCamera != null && focusMode != null) {
            Camera.Parameters params = mCamera.getParameters();
            // An unsupported mode is never passed on, because setParameters can throw on a value
            // the camera does not accept.
            if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(focusMode)) {
                params.setFocusMode(focusMode);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Takes a photo: onStart at once, then onFinished with the saved photo and the bar code shown
     * in it, if any. The preview starts again afterwards.
     */
    public void takePicture(final SimpleOperation<Void, CameraResult> operation) {
        // onStart comes before the shutter, so progress can show while the photo is being saved.
        operation.onStart(null);
        mCamera.takePicture(null, null, new PhotoHandler(getContext(), new OnFinished<Uri>() {
            @Override
            public void Do(Uri photo) {
                // takePicture stops the preview. It restarts here unless the camera was released
                // while the photo was saved.
                if (mCamera != null) {
                    startPreview();
                }
                // With no photo there is nothing to decode, and the result then has neither part.
                String barCode = photo != null ? decodePhoto(photo.getPath()) : null;
                operation.onFinished(new CameraResult(photo, barCode));
            }
        }));
    }

    /**
     * Starts reading the preview frames for a bar code: onStart at once, onFinished with the first
     * code found. Called again while scanning, it stops the scan and finishes with no result.
     */
    public void scanBarCode(final SimpleOperation<Void, CameraResult> operation) {
        // A second call toggles the scan off. The running scan is dropped, and this call finishes
        // with no result.
        if (scanOperation != null) {
            resetCameraState();
            operation.onFinished(CameraResult.noResult());
            return;
        }
        scanOperation = operation;
        operation.onStart(null);
        // Replaces any plain preview callback until resetCameraState restores it.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Preview frames carry the luminance plane first, which PlanarYUVLuminanceSource
                // reads over the whole frame, unmirrored.
                Camera.Size size = camera.getParameters().getPreviewSize();
                String barCode = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                        0, 0, size.width, size.height, false));
                // Frames without a code are ignored. The first code ends the scan before
                // onFinished, so later frames report nothing.
                if (barCode != null) {
                    resetCameraState();
                    operation.onFinished(new CameraResult(null, barCode));
                }
            }
        });
    }

    /**
     * The press is left to the screen: the preview has nothing to undo.
     */
    public boolean backPressedIfPossible() {
        return false;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(scanOperation == null ? previewCallback : null);
            mCamera.startPreview();
            if (onStartPreview != null) {
                onStartPreview.Do(new PrpMessage());
            }
        } catch (IOException e) {
            // After a failure the preview stays off and onStartPreview is not called.
            Log.e(TAG, "preview not started: " + e.getMessage());
        }
    }

    private static String decodePhoto(String path) {
        // Full-size photos are sampled down by powers of two, never below about 1280 pixels wide.
        Bitmap photo = PrpImageUtil.decodePhoto(path, BAR_CODE_PHOTO_WIDTH);
        if (photo == null) {
            return null;
        }
        // getPixels fills ARGB values row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        return decode(new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels));
    }

    /**
     * Reads the product bar codes (EAN and UPC) only; other codes are left to the recognition.
     */
    private static String decode(LuminanceSource source) {
        // A new reader and hint map per call. TRY_HARDER makes each decode slower, and this runs
        // on every preview frame during a scan.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set before the callbacks, so a setCamera call made from onSurfaceCreated starts the
        // preview at once.
        hasSurface = true;
        if (onSurfaceCreated != null) {
            onSurfaceCreated.Do(new PrpMessage());
        }
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (mCamera != null) {
            // The camera is kept, not released, so a new surface restarts the preview on the same
            // camera.
            mCamera.stopPreview();
        }
    }
}
