/*
 * Saves a bitmap as JPEG at quality 30 under the given key in the app's external files directory
 * on a two-thread pool, then sends an empty message (what 0) to the handler if one is given.
 */
package com.bellero.costco.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.bellero.costco.tool.BelleRoLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageStore {
	// 线程池
	private static ExecutorService executorService = Executors.newFixedThreadPool(2);
	public static void putBitmap(final Context context,final String key,final Bitmap bitmap,final Handler handler){
		
		// With two workers, writes may finish in a different order than they were submitted.
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				
				BelleRoLog.e("Store start");
				try {
					File outputfile = new File(context.getExternalFilesDir(null),key);
			    	BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(outputfile)); 
			    	try {
					    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
					    bos.flush();
			    	} finally {
					    bos.close();
			    	}
				    BelleRoLog.e("FILE SAVE HERE: "+outputfile.getPath());
				    if(handler!=null){
				    	handler.sendEmptyMessage(0);
				    }
			    } catch (IOException a) 
			    {
			    	// A failed write only logs, so the handler gets no message.
			    	BelleRoLog.e("File SAVE ERROR");
			    	a.printStackTrace();
			    }
			    
			
			}
			
		});
		
		
	
	}
	
	
}
