package br.com.ixrinia.prp.mobile.prp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Imagens do app: as fotos da câmera, as cópias reduzidas do histórico e a carga das fotos nas
 * telas.
 */
@SuppressLint("SimpleDateFormat")
public class PrpImageUtil {

    private static final String TAG = "Client.PrpImageUtil";
    /**
     * Camera photos go under the public pictures directory, history copies under the app's own
     * external files directory.
     */
    private static final String DIR_PHOTOS = "NetFarmaPhotos";
    private static final String DIR_HISTORY = "NetFarmaPhotosClientHistory";
    /**
     * Photos shown on screen are decoded down to about this width.
     */
    private static final int SHOWN_WIDTH = 640;

    /**
     * Set only by forceInit.
     */
    private static PrpImageUtil instance;

    private final Context context;

    public enum ImageProperties {
        /**
         * JPEG quality (0-100) and width in pixels.
         */
        IMAGE_HISTORY(40, 320);

        private final int quality;
        private final int width;

        ImageProperties(int quality, int width) {
            this.quality = quality;
            this.width = width;
        }
    }

    /**
     * Where loadAsyncPhoto puts which photo.
     */
    public static class FlowImageHolder {
        public ImageView imageView;
        public String imagePath;
        public Context context;
    }

    private PrpImageUtil(Context context) {
        this.context = context;
    }

    public static synchronized PrpImageUtil forceInit(Context context) {
        instance = new PrpImageUtil(context.getApplicationContext());
        return instance;
    }

    /**
     * Throws until forceInit has run.
     */
    public static synchronized PrpImageUtil instance() {
        if (instance == null) {
            throw new IllegalStateException("PrpImageUtil not initialized");
        }
        return instance;
    }

    /**
     * Writes a copy of the photo at the given width in the app's history directory and returns
     * it; the file is missing when the photo could not be read or written.
     */
    public File compressImage(Uri image, ImageProperties properties) {
        File dir = new File(context.getExternalFilesDir(null), DIR_HISTORY);
        // The mkdirs result is ignored; a directory that could not be made shows up as the
        // IOException below.
        dir.mkdirs();
        // The name comes from the source file, so copying the same photo again overwrites the
        // earlier copy.
        File copy = new File(dir, "IMG_" + new File(image.getPath()).getName());
        Bitmap bitmap = decodePhoto(image.getPath(), properties.width);
        if (bitmap != null) {
            // decodePhoto only reduces by powers of two and keeps at least this width; the rest is
            // scaled here. Example: 4000x3000 decodes at 500x375 (sample 8), then scales to
            // 320x240.
            if (bitmap.getWidth() > properties.width) {
                // Multiplied before dividing, so integer division loses at most one pixel of
                // height.
                int height = bitmap.getHeight() * properties.width / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, properties.width, height, true);
            }
            try {
                FileOutputStream out = new FileOutputStream(copy);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, properties.quality, out);
                } finally {
                    // Closed in finally, so the stream is closed even when compress throws.
                    out.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "history copy not saved: " + e.getMessage());
            }
        }
        return copy;
    }

    /**
     * A new file for a camera photo in the public pictures directory, or null when that directory
     * cannot be made.
     */
    public File getOutputPhotoCameraFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_PHOTOS);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "failed to create directory");
            return null;
        }
        // Milliseconds in the name keep photos taken within the same second apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Hands the photo to the media scanner, only while the "save photos to the gallery" setting
     * is on.
     */
    public void makeVisibleInGallery(String photoPath) {
        if (AppUtil.instance().getConfigPhoto()) {
            // No MIME type is given, so the scanner infers it from the ".jpg" extension.
            MediaScannerConnection.scanFile(context, new String[]{photoPath}, null, null);
        }
    }

    /**
     * Decodes the holder's photo off the UI thread and shows it, or the default image when the
     * photo can't be read.
     */
    public void loadAsyncPhoto(final FlowImageHolder holder, final int defaultResId) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the UI thread; only onPostExecute touches the view.
                Bitmap photo = holder.imagePath != null ? decodePhoto(holder.imagePath, SHOWN_WIDTH) : null;
                // The resource image is used when there is no path or the file does not decode.
                return photo != null ? photo : BitmapFactory.decodeResource(holder.context.getResources(), defaultResId);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                holder.imageView.setImageBitmap(result);
            }
        }.execute();
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps the width at least minWidth; null
     * when the file is not an image.
     */
    public static Bitmap decodePhoto(String path, int minWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: outWidth 4000 with minWidth 640 keeps halving through 2000 and 1000; 500 would
        // be too narrow, so sample 4 decodes 1000 wide. A failed bounds read leaves outWidth at
        // -1, and the loop never runs.
        while (options.outWidth / (options.inSampleSize * 2) >= minWidth) {
            options.inSampleSize *= 2;
        }
        // null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
