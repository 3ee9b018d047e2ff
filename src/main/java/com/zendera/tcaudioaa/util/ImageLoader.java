/*
 * Loads bitmaps into ImageViews through background tasks. loadBitmap first asks
 * cancelPotentialWork whether the view already waits for the same path. If it does not, the view
 * gets a placeholder drawable that weakly references a new BitmapWorkerTask, and that task starts.
 * Later calls find the pending task through the view's drawable, so a reused view cancels its
 * stale load. Small dp and clock helpers sit alongside.
 */
package com.zendera.tcaudioaa.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.scanner.BitmapWorkerTask;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class ImageLoader {

	private final static String TAG = ImageLoader.class.getSimpleName();

    public static int dpToPx(Context context, int dp) {
        // Scales by horizontal dpi over 160; e.g. 48 dp at an xdpi of 320 gives 96 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
    }
	
	public static long nowMillis() {
		// Based on nanoTime, so it measures elapsed time and is not a wall-clock time.
		return System.nanoTime() / 1000000;
	}
	
    static class AsyncDrawable extends BitmapDrawable {
    	/**
    	 * Weak, so the drawable shown in the view does not keep the task reachable; get() may then
    	 * return null.
    	 */
    	private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

    	public AsyncDrawable(Resources res, Bitmap bitmap,
    			BitmapWorkerTask bitmapWorkerTask) {
    		super(res, bitmap);
    		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    	}

    	public BitmapWorkerTask getBitmapWorkerTask() {
    		return bitmapWorkerTaskReference.get();
    	}
    }
    
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	if (imageView != null) {
    		Drawable drawable = imageView.getDrawable();
    		// Only drawables set by loadBitmap carry a task; any other drawable, or a task already
    		// collected, yields null.
    		if (drawable instanceof AsyncDrawable) {
    			AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
    			return asyncDrawable.getBitmapWorkerTask();
    		}
    	} else {
    		Logger.logDebug(TAG, "imageView is null");
    	}
    	return null;
    }
    
    public static void loadBitmap(String path, ImageView imageView, Context context) {
    	if (cancelPotentialWork(path, imageView)) {
    		final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
    		final AsyncDrawable asyncDrawable = new AsyncDrawable(
    				context.getResources(),
    				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_record_silver_48dp),
    				task);
    		// The placeholder is set before execute, so a following call for this view finds the
    		// task and can keep or cancel it.
    		imageView.setImageDrawable(asyncDrawable);
    		task.execute(path);
    	}
    }

    public static boolean fileExists(String path) {
    	File file = new File(path);
    	return file == null ? false : file.exists();
    }

    public static boolean cancelPotentialWork(String path, ImageView imageView) {
    	final BitmapWorkerTask bitmapWorkerTask = ImageLoader.getBitmapWorkerTask(imageView);
    	if(bitmapWorkerTask != null) {
    		final String bitmapPath = bitmapWorkerTask.path;
    		// Paths must match exactly to keep the running load. A pending task with no path or a
    		// different one is cancelled with interruption, and the caller starts a new load.
    		if(bitmapPath == null || bitmapPath.compareTo(path) != 0) {
    			bitmapWorkerTask.cancel(true);
        		Logger.logDebug(TAG, "cancelPotentialWork cancel path : " + bitmapPath);
        		Logger.logDebug(TAG, "cancelPotentialWork new path : " + path);
        		return true;
    		} else {
    			// 이미 해당 path가 로딩이 된상태라 처리안함
    			return false;
    		}
    	} else {
    		Logger.logDebug(TAG, "bitmapWorkerTask == null");
    	}
    	// No pending task means nothing to cancel, so a load may start.
    	return true;
    }
}
