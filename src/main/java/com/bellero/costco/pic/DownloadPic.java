/*
 * Downloads an image by file ID from the API host's /files/ path, decodes it and reports
 * LOAD_SUCCESS or LOAD_FAIL through the callback, all on the calling thread; ImageLoader calls it
 * from its worker.
 */
package com.bellero.costco.pic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadPic {

	public static void getPic(String fileID,LoadCallback mLoadCallback){
		
		URL img_value;
		try {
			BelleRoLog.e("Download start");
			img_value = new URL(Utility.getAPIHost()+"/files/"+fileID);
			BelleRoLog.e("Download path: "+img_value);
			InputStream mInputStream = img_value.openConnection().getInputStream();
			Bitmap mIcon1;
			try {
				// A stream that does not decode yields null, which still goes out with
				// LOAD_SUCCESS.
				mIcon1 = BitmapFactory.decodeStream(mInputStream);
			} finally {
				mInputStream.close();
			}
			mLoadCallback.result(LoadCallback.LOAD_SUCCESS, fileID, mIcon1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			mLoadCallback.result(LoadCallback.LOAD_FAIL, fileID,null);
		} catch (IOException e) {
			e.printStackTrace();
			mLoadCallback.result(LoadCallback.LOAD_FAIL, fileID,null);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			mLoadCallback.result(LoadCallback.LOAD_FAIL, fileID,null);
		}
		
	}
	
	
}
