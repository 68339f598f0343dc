/*
 * Simulates the hardware and platform the app needs under Robolectric. It registers a camera and
 * sets the network state, raises the preview surface and delivers frames and pictures. It answers
 * the gallery picker through a media provider and encodes QR-style codes into JPEG photos or NV21
 * frames. It also runs the lib's services when the app asks for them. Static state is shared
 * across calls: the queued JPEG in PictureCamera, the picked path in Gallery, and the started
 * service controllers with their start id counter. waitUntil ties it together, alternately
 * starting requested services and advancing the main looper until a condition holds.
 */
package br.com.ixrinia.prp.mobile.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.lib.prp.core.PrpServices;
import br.com.ixrinia.prp.mobile.prp.activity.PrpActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's and Android's part for the app under Robolectric: the camera, the network,
 * the host that starts the lib's service, and the passing of time.
 */
public final class Device {

    /**
     * Holds the controllers of every service started here; the list and startId are static, so
     * they carry across tests in the same JVM.
     */
    private static final List<ServiceController<PrpServices>> services = new ArrayList<>();
    private static int startId = 1;

    private Device() {
    }

    /** A back camera whose parameters offer the given flash and focus modes. */
    public static void addCamera(String flashModes, String focusModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0, the id opened just below.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera is opened only to write the offered modes into its parameters, and is
        // released before the app opens it itself.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("flash-mode-values", flashModes);
        params.set("focus-mode-values", focusModes);
        camera.release();
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network whose state and detailed state are both either CONNECTED or
        // DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static ActivityController<PrpActivity> launch(Intent intent) {
        // setup() drives the activity through create, start and resume; idle(0) then runs anything
        // it posted for now.
        ActivityController<PrpActivity> controller = Robolectric.buildActivity(PrpActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    /**
     * The preview's surface comes up, the app opens the camera and the first frame arrives.
     */
    public static Camera showPreview(Activity activity) {
        CameraPreview preview = createSurface(activity);
        // 300 ms of looper time covers the delayed camera open before the frame is delivered.
        idle(300);
        // The frame is an all-zero buffer of NV21 size: 640*480 luma bytes plus half as many
        // chroma bytes, 460800 in all.
        shadowOf(preview.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(0);
        return preview.mCamera;
    }

    /** The preview's surface comes up; the app opens the camera 300 ms later. */
    public static CameraPreview createSurface(Activity activity) {
        // The preview is taken as the first child of the camera_preview container.
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during surfaceCreated
        // cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return preview;
    }

    /** An NV21 640x480 preview frame that shows the code. */
    public static byte[] frameShowing(String code, BarcodeFormat format) {
        // A 400x200 code, placed from (120,140) to (520,340), which centres it in 640x480.
        BitMatrix matrix = encode(code, format, 400, 200);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean black = x >= 120 && x < 520 && y >= 140 && y < 340 && matrix.get(x - 120, y - 140);
                // Only the luma plane is drawn, black 0 for set modules and white 255 elsewhere.
                frame[y * 640 + x] = (byte) (black ? 0 : 255);
            }
        }
        // Chroma bytes from offset 307200 to the end are set to 128, the neutral value, so the
        // frame is grey-scale.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }

    /** JPEG bytes of a 640x480 photo that shows the code, or a blank one for null. */
    public static byte[] photoShowing(String code, BarcodeFormat format) {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFFFFFF);
        if (code != null) {
            // A 360x360 code drawn at (140,60) sits centred: (640-360)/2 = 140 and (480-360)/2 =
            // 60.
            BitMatrix matrix = encode(code, format, 360, 360);
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 360; x++) {
                    photo.setPixel(140 + x, 60 + y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95; with a null code the photo stays plain white.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static BitMatrix encode(String code, BarcodeFormat format, int width, int height) {
        try {
            return new MultiFormatWriter().encode(code, format, width, height);
        } catch (WriterException e) {
            // An encoding failure is rethrown unchecked, so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    /** The next picture the camera takes gives these JPEG bytes. */
    public static void nextPicture(byte[] jpeg) {
        PictureCamera.jpeg = jpeg;
    }

    /** The gallery picker answers with an image whose media row holds the given file; null: no row. */
    public static void pickFromGallery(Activity activity, File image) {
        // The path lives in a static field because Robolectric creates the provider instance
        // itself, which the query then reads.
        Gallery.path = image == null ? null : image.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The activity must already have started the picker for a result; otherwise there is no
        // started intent to answer.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle(0);
    }

    /** The host starts the services the app asked for. */
    public static void startRequestedServices() {
        Intent intent;
        // Drains every service start the app has queued, creating each PrpServices and sending it
        // a start command with a fresh, rising start id.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<PrpServices> service = Robolectric.buildService(PrpServices.class, intent).create();
            services.add(service);
            service.startCommand(0, startId++);
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that fall due; 0
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass, on the main looper and for the background work, until done. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds: each starts queued services, advances the looper 100 ms and sleeps
        // 20 ms of real time so background threads can progress; that is up to 60 s of looper
        // time.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            startRequestedServices();
            idle(100);
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            // The condition is checked once more after the loop, so a success in the last round
            // still passes.
            throw new AssertionError("still waiting");
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The media provider's image rows: each is the picked file. */
    public static class Gallery extends ContentProvider {
        /**
         * Null means the query returns a cursor with no rows.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single DATA column, the file path the app reads for the picked image.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The camera with pictures of real JPEG bytes. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The bytes every takePicture hands over; Device.nextPicture replaces them, and they start
         * as an empty array.
         */
        static byte[] jpeg = new byte[0];
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Delivered synchronously to the JPEG callback only; the shutter and raw callbacks are
            // never called.
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }
}
