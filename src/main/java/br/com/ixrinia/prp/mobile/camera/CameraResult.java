package br.com.ixrinia.prp.mobile.camera;

import android.net.Uri;

/**
 * Result of a camera operation: the photo taken and/or the bar code found, either may be missing.
 */
public class CameraResult {

    private final Uri photoTaken;
    /**
     * Not final, because cancelBarCode can clear it after the result is built.
     */
    private String barCodeFound;

    /**
     * Package-private, so outside this package the only way to build a result is noResult.
     */
    CameraResult(Uri photoTaken, String barCodeFound) {
        this.photoTaken = photoTaken;
        this.barCodeFound = barCodeFound;
    }

    public static CameraResult noResult() {
        return new CameraResult(null, null);
    }

    public boolean wasPhotoTaken() {
        return photoTaken != null;
    }

    public Uri getPhotoTaken() {
        return photoTaken;
    }

    public boolean wasBarCodeFound() {
        return barCodeFound != null;
    }

    public String getBarCodeFound() {
        return barCodeFound;
    }

    /**
     * Forgets the bar code, so the result is left with the photo alone.
     */
    public void cancelBarCode() {
        barCodeFound = null;
    }

    public boolean hasNoResult() {
        return !wasPhotoTaken() && !wasBarCodeFound();
    }
}
