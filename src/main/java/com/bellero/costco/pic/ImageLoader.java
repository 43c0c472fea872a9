/*
 * Finds a bitmap by ID in the memory cache, then the disk cache, then by download, on one
 * background thread, so requests run one at a time in order. Results go back to the callback 50 ms
 * later through a Handler on the calling thread.
 */
package com.bellero.costco.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	// 线程池
	private static ExecutorService executorService = Executors.newFixedThreadPool(1);
	public static void getPicBitmap(final Context context,final String id,final LoadCallback callback){
		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one.
		final Handler mHandler = new Handler();
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				
				Bitmap mBitmap = MemoryCache.getInstance().getBitmap(id);
				if(mBitmap==null){
					// A disk hit is not copied into the memory cache.
					mBitmap = FileCache.getInstance(context).getBitmap(id);
					if(mBitmap==null){//Server
						LoadCallback mCallback = new LoadCallback(){
							@Override
						    public void result(final int status ,final String id,final Object object){
								if(status==LOAD_SUCCESS){
									// Both caches are filled before delivery, so later requests
									// for this ID are served locally; a failure is passed on with
									// no caching.
									MemoryCache.getInstance().putBitmap(id, (Bitmap)object);
									FileCache.getInstance(context).putBitmap(id, (Bitmap)object);
								}
								mHandler.postDelayed(new Runnable(){
						   			public void run(){
										callback.result(status, id, object);
						   			}
								}, 50);
							}

							@Override
							public void processing(int arg) {
								super.processing(arg);
							}
							
						};
						DownloadPic.getPic(id, mCallback);
					}else{//FileCache
						final 	Bitmap result_bitmap = mBitmap;
						mHandler.postDelayed(new Runnable(){
				   			public void run(){
								callback.result(LoadCallback.LOAD_SUCCESS, id, result_bitmap);
				   			}
						}, 50);
					}
				
				}else{//MemoryCache
					final 	Bitmap result_bitmap = mBitmap;
					mHandler.postDelayed(new Runnable(){
			   			public void run(){
							callback.result(LoadCallback.LOAD_SUCCESS, id, result_bitmap);
			   			}
					}, 50);
				}
				
			
			}
			
		});
		
		
	}
	
	
}
