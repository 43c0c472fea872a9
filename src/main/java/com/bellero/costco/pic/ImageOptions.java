/*
 * Picks a downsampling factor from the ratio of an image's decoded size to its shown size.
 */
package com.bellero.costco.pic;

import android.graphics.BitmapFactory;

public class ImageOptions {
	public static int initSampSize(BitmapFactory.Options options,int showWidth ,int showHeight) {
		
		int mWidth = options.outWidth;
		int mHeight = options.outHeight;
		
		int resizeWidthArg = mWidth / showWidth;
		int resizeHeightArg = mHeight / showHeight;
		
		
		int mResize = 1;
		// The smaller ratio wins, and 1 is kept if either is 0: 1000x600 shown at 200x200 gives 5
		// and 3, so 3.
		if(resizeWidthArg!=0&&resizeHeightArg!=0){
			if(resizeWidthArg>resizeHeightArg){
				mResize = resizeHeightArg;
			}else{
				mResize = resizeWidthArg;
			}
		}
		
		
		
		return mResize;
	}
	
	
}
