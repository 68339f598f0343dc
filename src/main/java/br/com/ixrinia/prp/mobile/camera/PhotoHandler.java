package br.com.ixrinia.prp.mobile.camera;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import br.com.ixrinia.prp.mobile.interfaces.OnFinished;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Camera picture callback that writes the JPEG bytes to a file and reports its Uri, or null on
 * failure.
 */
public class PhotoHandler implements Camera.PictureCallback {

    private final String TAG = "Client.PhotoHandler";
    private final Context context;
    private PrpImageUtil prpImageUtil;
    private OnFinished<Uri> onFinished;


    /**
     * Class for handling taken photo. This interface is called after the take photo process. Saves the photo and
     * calls the given handler with its Uri.
     */
    public PhotoHandler(Context context, OnFinished<Uri> onFinished) {
        this.context = context;
        this.onFinished = onFinished;
        this.prpImageUtil = PrpImageUtil.instance();
    }

    /**
     * Called after the photo is taken; saves the photo as a file.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.d(TAG, "Gravando foto");
        Uri photoURI = null;
        File pictureFile = prpImageUtil.getOutputPhotoCameraFile();

        // The finally block guarantees onFinished runs exactly once, with null whenever no file
        // was written.
        try {
            if (pictureFile != null) {
                try {
                    // If write fails, the stream is still closed. Setting pictureFile to null
                    // afterwards makes the callback report no photo.
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }

                    prpImageUtil.makeVisibleInGallery(pictureFile.getAbsolutePath());
                    Log.d(TAG, "arquivo gravado " + pictureFile.getAbsolutePath());
                } catch (Exception error) {
                    Log.d(PhotoCameraActivity.TAG,
                            "File" + pictureFile.getName() + "not saved: " + error.getMessage());
                    Toast.makeText(this.context, "Nao foi possível salvar a imagem", Toast.LENGTH_LONG)
                            .show();
                    pictureFile = null;
                }
            } else {
                // A null output file usually means external storage is unavailable, and the
                // message tells the user to check the memory card.
                Toast.makeText(context, "Nao foi possível salvar a imagem. Verifique o cartão de memória",
                        Toast.LENGTH_LONG).show();
            }
        } finally {
            photoURI = pictureFile != null ? Uri.fromFile(pictureFile) : null;
            onFinished.Do(photoURI);
        }
    }

}
