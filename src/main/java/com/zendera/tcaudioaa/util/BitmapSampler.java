/*
 * Decodes an image file at reduced resolution in two passes. The first pass reads only the
 * dimensions, and computeInSampleSize turns those and the requested size into a power-of-two
 * divisor. The second pass decodes pixels with that divisor. The same options object carries the
 * dimensions from the first pass into the calculation, so the calls must stay in this order.
 */
package com.zendera.tcaudioaa.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapSampler {

	public static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	 
	    // A zero requested width or height, or an image already within both bounds, leaves the
	    // factor at 1, so no subsampling happens.
	    if (reqWidth != 0 && reqHeight != 0 && (height > reqHeight || width > reqWidth)) {
	 
	        // Example: a 4000x3000 image with a 400x300 request has halves 2000 and 1500. The
	        // first loop stops at 8, since 1500/8 = 187 is not above 300. Then totalPixels
	        // 12,000,000/8 = 1,500,000 exceeds the cap of 240,000, the second loop doubles three
	        // more times, and 64 is returned.
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	 
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	 
	        // This offers some additional logic in case the image has a strange
	        // aspect ratio. For example, a panorama may have a much larger
	        // width than height. In these cases the total pixels might still
	        // end up being too large to fit into memory, so this is a good
	        // precaution.
            long totalPixels = width * height / inSampleSize;

	        // Anything more than 2x the requested pixels we'll sample down further
	        final long totalReqPixelsCap = reqWidth * reqHeight * 2;

	        while (totalPixels > totalReqPixelsCap) {
	            totalPixels /= 2;
	            inSampleSize *= 2;
	        }
	    }
	    
	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels;
		// BitmapFactory returns no bitmap in this mode, so the result is ignored.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

        Logger.logDebug("ImageResizeUtil", "reqWidth = " + reqWidth + ", reqHeight = " + reqHeight);
		
		// Calculate inSampleSize
		options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);

        Logger.logDebug("ImageResizeUtil", "options.inSampleSize = " + options.inSampleSize);
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Works only because inJustDecodeBounds was cleared above; a file that cannot be decoded
		// yields null.
		return BitmapFactory.decodeFile(fileName, options);
	}
}
