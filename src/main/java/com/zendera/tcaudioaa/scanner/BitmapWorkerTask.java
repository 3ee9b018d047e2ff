package com.zendera.tcaudioaa.scanner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zendera.tcaudioaa.util.BitmapSampler;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask {
	private static String TAG = BitmapWorkerTask.class.getSimpleName();
	
	public String path = null;
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    // Decode image in background.
	protected Bitmap loadThumbnail(Object... params) {
		Bitmap bitmap = null;
		
		path = (String) params[0];
		
		if (null != path && path.length() > 0) {
			Logger.logDebug(TAG, "thumbPath : " + path);

			if (null != imageViewReference) {
				ImageView imageView = imageViewReference.get();
				// The view may already be collected, e.g. after fast scrolling: nothing to decode for.
				if (null != imageView) {
					bitmap = BitmapSampler.decodeSampledBitmap(path, imageView.getWidth(), imageView.getHeight());
				}

			} else {
				Logger.logDebug(TAG, "imageViewReference == null");
			}
		}
		
		return bitmap;
	}
	
    // Once complete, see if ImageView is still around and set bitmap.
    protected void showBitmap(Bitmap bitmap) {
    	if (isCancelled()) {
			Logger.logDebug(TAG, "isCancelled()");
			bitmap = null;
		}
    	
        if (null != imageViewReference && null != bitmap) {
            ImageView imageView = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = ImageLoader.getBitmapWorkerTask(imageView);
            
            if (null == bitmapWorkerTask) {
            	Logger.logDebug(TAG, "bitmapWorkerTask == null");
            }
            
            if (null == imageView) {
            	Logger.logDebug(TAG, "imageView == null");
            }
            
            // Verify this bitmapWorkerTask with the one currently attached to the ImageView.
            // If they match, bitmap may be set to the ImageView.
            if (this == bitmapWorkerTask) {
            	if (null != imageView) {
            		Logger.logDebug(TAG, "imageView.setImageBitmap(bitmap)");
            		imageView.setImageBitmap(bitmap);
            	}
            }
        }
    }
    
    // Decode image in background.
    @Override
	protected Object doInBackground(Object... params) {
		return loadThumbnail(params);
	}

	// Once complete, see if ImageView is still around and set bitmap if possible.
	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap) result);
	}
}
