/*
 * Prepares photo files for two uses: a downscaled copy in the app cache for upload, and a smaller,
 * lower-quality copy under the app's external files directory for history. compressImage picks the
 * output path from the ImageProperties preset, reads only the source's bounds, derives a
 * power-of-two sample size, decodes at that size and writes a JPEG at the preset's quality. It
 * also builds camera output paths in the public Pictures directory, asks the media scanner to
 * index a photo, and empties the cache. One shared instance holds the context; init or forceInit
 * must set it before any method that reads the context or the cache.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
class PrpImageUtilLib {
	
	/**
	 * Created lazily by instance() and shared by every caller, including PrpLibCore when it
	 * handles STOP.
	 */
	private static PrpImageUtilLib instance;
	
	/**
	 * A null context means not yet initialized; init uses this as its guard.
	 */
	private Context context;
	/**
	 * Cached so getCachedDir can skip the lookup while the directory still exists.
	 */
	private File cacheDir;
	
	/**
	 * Static and non-final, so init's overwrite applies to every user; init replaces these
	 * defaults with dir_photos and dir_photos + "History".
	 */
	private static String DIR_PHOTO = "UolShoppingPhotos";
	private static String DIR_HISTORY = "UolShoppingPhotosHistory";
	
    final ImageProperties IMAGE_FOR_PRP_UPLOAD = ImageProperties.PRP_UPLOAD;
    final ImageProperties IMAGE_FOR_HISTORY = ImageProperties.HISTORY;
    
    private PrpImageUtilLib(){ }
	
    /**
     * The cache directory is resolved only for a non-null context, because getCachedDir
     * dereferences it.
     */
    protected void setContext(Context c) {
        context = c;
        if (context != null) {
        	cacheDir = getCachedDir();
        }
    }
    
    /**
     * Looks the directory up again when it is unset or has been deleted, as after cleanCacheImage,
     * so callers get an existing directory back.
     */
    private File getCachedDir() {
    	if (cacheDir == null || !cacheDir.exists()) { 
			cacheDir = context.getCacheDir();
            if (!cacheDir.exists())  cacheDir.mkdirs();
		}
		return cacheDir;
    }
    
    /**
     * Runs under the instance's lock so a concurrent forceInit cannot interleave between clearing
     * and setting the context.
     */
    protected static PrpImageUtilLib forceInit(Context context, String dir_photos) {
    	PrpImageUtilLib instance = PrpImageUtilLib.instance();
        synchronized (instance) {
            instance.context = null; // lets init() apply the new context and directories
            return instance.init(context, dir_photos);
        }
    }

    /**
     * Returns an instance without a context when none existed, so context-dependent methods need
     * init first.
     */
    protected static PrpImageUtilLib instance() {
        if (instance == null) {
        	Log.d("PRPLIB", "Not instanciated, use initWithContext");
        	instance = new PrpImageUtilLib();
        }
        return instance;
    }
    
    /**
     * Does nothing once a context is set; e.g. init(c, "Photos") on a fresh instance sets
     * DIR_HISTORY to "PhotosHistory", and a second init with other names changes nothing.
     */
    protected PrpImageUtilLib init(Context c, String dir_photos) {
        if (context == null) {
            setContext(c);
            DIR_PHOTO = dir_photos;
            DIR_HISTORY = dir_photos+"History";
        }
        return this;
    }
    
    /**
     * Keeps the source's file name, e.g. a source at /x/a.jpg maps to <cache>/a.jpg, so two
     * sources with one name share an output.
     */
    private File getFileForPrpUpload(Uri image) {
    	File fileImage = new File(image.getPath());
        return new File(getCachedDir(), fileImage.getName());
	}
	
    /**
     * Returns null if the history directory cannot be created, and compressImage() then returns
     * null.
     */
    private File getFileForHistory(Uri image) {
    	File mediaStorageDir = new File(context.getExternalFilesDir(null), DIR_HISTORY);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()){
                Log.d("PRPLIB", "failed to create history directory");
                return null;
            }
        }
        
       File fileImage = new File(image.getPath());
       
       // Prefixes and suffixes the source name, e.g. a.jpg becomes IMG_a.jpg.jpg.
       return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ fileImage.getName() + ".jpg");
	}
    
    /**
     * Decodes the image at full size, so the returned bitmap is null when the path cannot be
     * decoded, and is otherwise a new rotated bitmap with filtering on.
     */
    Bitmap rotateBitmapImage(Uri image, int degree) {
    	Bitmap historyImageTemp = BitmapFactory.decodeFile(image.getPath());
    	
		if (historyImageTemp != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			
    		historyImageTemp = Bitmap.createBitmap(historyImageTemp, 0, 0, historyImageTemp.getWidth(), historyImageTemp.getHeight(), matrix, true);
    	}
    	return historyImageTemp;
    }
    
	/**
	 * Writes the file only once: if the output already exists it is returned as is, even when it
	 * was made from a different source with the same name. Null when the history directory can't
	 * be made; a source that is not an image gives a file that does not exist.
	 */
	File compressImage(Uri image, ImageProperties quality){
		
		// Null here means the history directory could not be made, so nothing is written.
		File imageFile = getOutputImageFile(image, quality);

		if (imageFile != null && !imageFile.exists()) {
			try {
				File file = new File(image.getPath());
				if (file.exists()) {
					FileInputStream fileInputStream = new FileInputStream(file);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Bounds-only decode fills outWidth and outHeight without allocating pixels.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeStream(fileInputStream, null, options);
					// Closed before the second decode, which reopens the file by path.
					fileInputStream.close();

					int scaleWidth = 	quality.getScaleWith();
					// Target height keeps the aspect ratio with integer math, e.g. a 3000x4000
					// source with the HISTORY width 320 gives 4000*320/3000 = 426.
					int scaleHeight = 	Math.round(options.outHeight * scaleWidth / options.outWidth); //resize mantem ratio (pega nova altura da imagem)
					
					// For the 3000x4000 example with 320x426 this yields 16, so the decode comes
					// out near 187x250.
					options.inSampleSize = calculateInSampleSize(options, scaleWidth, scaleHeight);
					options.inJustDecodeBounds = false;
					
					// Throws nothing on a non-image; a null result returns the path without
					// creating the file.
					Bitmap photoFlowBitmap = BitmapFactory.decodeFile(image.getPath(), options);
					if (photoFlowBitmap == null) {
						return imageFile;
					}
		
					// createScaledBitmap gets the decoded size, so the dimensions stay as decoded
					// and the sample size alone sets the output size.
					scaleWidth = 	photoFlowBitmap.getWidth();
					scaleHeight = 	photoFlowBitmap.getHeight();
					
					photoFlowBitmap = Bitmap.createScaledBitmap(photoFlowBitmap, scaleWidth, scaleHeight, true);
		
					// Opened only after a bitmap exists, so a failed decode leaves no partial
					// file.
					FileOutputStream out = new FileOutputStream(imageFile);
					try {
						// JPEG quality comes from the preset: 90 for PRP_UPLOAD, 40 for HISTORY.
						photoFlowBitmap.compress(Bitmap.CompressFormat.JPEG, quality.getQuality(), out);
						out.flush();
					} finally {
						out.close();
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return imageFile;
	}
	
	
	/**
	 * Returns 1 when the source fits in both dimensions; otherwise doubles while both halved sides
	 * stay above the request, then doubles once more. For 3000x4000 and 320x426: halves 1500 and
	 * 2000 pass at 1, 2 and 4, fail at 8, and the final step gives 16.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	        // This extra doubling puts at least one decoded side at or below the request, e.g.
	        // 4000/16 = 250 against 426.
	        inSampleSize = inSampleSize * 2;
	    }
	
	    return inSampleSize;
	}
	
	
	/**
	 * Only PRP_UPLOAD goes to the cache; every other preset goes to the history directory.
	 */
	private File getOutputImageFile(Uri image, ImageProperties quality){
		if (quality == ImageProperties.PRP_UPLOAD)
			return getFileForPrpUpload(image);
		else 
			return getFileForHistory(image);
	}
	
	
	/**
	 * Returns a path only, without creating the file, or null when the directory cannot be made.
	 * The timestamp has one-second resolution, so calls in the same second return the same path.
	 */
	File getOutputPhotoCameraFile() {
		
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), DIR_PHOTO);

        File f = null;
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("PRPLIB", "failed to create directory");
            }
            else 
            	f = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
        else {
        	f = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
        
        return f;
        
    }
	
	/**
	 * Runs only when PrpCore reports the photo setting as on, and scans on a new thread so the
	 * caller does not wait.
	 */
	void makeVisibleInGallery(final String mCurrentPhotoPath) {
		if (PrpCore.instance().getConfigPhoto()){
			new Thread(new Runnable() { 
				public void run(){
					MediaScannerConnection.scanFile(context, new String[] { mCurrentPhotoPath }, null, null);
				}
			}).start();
		}
	}
	
    /**
     * Deletes the files and then the cache directory itself; the next getCachedDir() call
     * recreates it.
     */
    void cleanCacheImage() {
    	File cachedDir = getCachedDir();
    	File[] files = cachedDir.listFiles();
    	if (files != null) {
    		for (File file : files) {
    			file.delete();
			}
    	}
    	// File.delete removes a directory only when it is empty, so a file that could not be
    	// deleted keeps the directory.
    	cachedDir.delete();
	}

	/**
	 * Each preset pairs a JPEG quality (0 to 100) with a target width in pixels.
	 */
	enum ImageProperties {
		PRP_UPLOAD(90,640), HISTORY(40,320);

    	private int quality;
    	private int scaleWith;
    	
    	 ImageProperties(int quality, int scaleWidth) {
    		 this.quality = quality;
    		 this.scaleWith = scaleWidth;
		 }
    	
    	int getQuality() {
    		return this.quality;
    	}
    	
    	int getScaleWith() {
    		return this.scaleWith;
    	}
    }

}
