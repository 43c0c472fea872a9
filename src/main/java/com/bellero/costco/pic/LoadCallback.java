/*
 * Default image-load callback: on LOAD_SUCCESS it shows the bitmap in its ImageView, if the ID
 * matches the one set with setId; subclasses can override result and processing.
 */
package com.bellero.costco.pic;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class LoadCallback {

	
	public static int LOAD_SUCCESS = 0;
	public static int LOAD_FAIL = 1;
	
	private ImageView imageview;
	private ProgressBar bar;
	private String fb_id;
	public boolean isEdit = false;
	public LoadCallback(){
		
	}
	public LoadCallback(ImageView mImageView){
		imageview = mImageView;
	}
	public LoadCallback(ImageView mImageView,ProgressBar mBar){
		imageview = mImageView;
		bar = mBar;
	}
	
	public ImageView getImageView(){
		return imageview;
	}
	
	public ProgressBar getProgressBar(){
		return bar;
	}
	
	public void setId(String id){
		fb_id = id;
	}
	
	public void result(int status ,String id,Object object){
		// fb_id==id compares references, so the ID must be the same String object given to setId;
		// without setId it stays null and nothing is shown.
		if(status==LOAD_SUCCESS&&fb_id==id){
			if(imageview instanceof PicImageView){
				// isEdit sends the bitmap to setEditImageView instead of the size-based call.
				if(isEdit){
					((PicImageView)imageview).setEditImageView((Bitmap)object);
				}else{
					// Views wider than 200 px get SIZE_LARGE, and narrower ones get SIZE_SMALL.
					if(imageview.getWidth()>200){
						((PicImageView)imageview).setImageView((Bitmap)object,PicImageView.SIZE_LARGE);
					}else{
						((PicImageView)imageview).setImageView((Bitmap)object,PicImageView.SIZE_SMALL);
					}
					
				}
				
				
			}else{
				imageview.setImageBitmap((Bitmap)object);
			}
		}
	}
	/**
	 * Progress hook that does nothing here.
	 */
	public void processing(int arg){
	}
}
