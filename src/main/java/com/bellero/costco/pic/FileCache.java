/*
 * Stores and reads PNG bitmaps in the app's external cache directory, keyed by "dir/name" strings
 * whose first slash splits a subdirectory from a file name. getInstance makes one shared instance,
 * so the cache directory comes from the first context given, while each call overwrites the static
 * mContext. putBitmap writes only when no file exists yet, and getBitmap decodes the file back or
 * returns null.
 */
package com.bellero.costco.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellero.costco.tool.BelleRoLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

	private File mCacheDir;
	private static FileCache mFileCache;
	private final static int MAX_CACHE_SIZE = 20971520;
	public FileCache(Context context){
		mCacheDir = context.getExternalCacheDir();
	}
	public static Context mContext;
	public static FileCache getInstance(Context context){
		mContext = context;
		if(mFileCache==null){
			mFileCache = new FileCache(context);
		}
		return mFileCache;
	}

	private File getFile(String fileName) throws FileNotFoundException{

		
		// The key needs a slash: "user/42" gives directory "user" and file "42", while a key
		// without one makes substring(0, -1) throw.
		String mDirPath = fileName.substring(0, fileName.indexOf("/"));
		String mFileName = fileName.substring(fileName.indexOf("/")+1);
		BelleRoLog.e("mFile?");
		File mFile = new File(mCacheDir+"/"+mDirPath,mFileName);
		// Only an existing regular file counts; a directory at the path is reported as not found,
		// so this never returns null.
		if(mFile.exists()&&mFile.isFile()){
			return mFile;
		}else{
			BelleRoLog.e("mFile");
			throw new FileNotFoundException(mCacheDir+"/"+mDirPath+mFileName+" is not exist or this type is not file");
		}
	
	
	}
	public boolean putBitmap(String key,Bitmap mBitmap){
		
		try {
			File file = getFile(key);
			if(file!=null){
				// An existing file means the key is cached; the new bitmap is not written.
				return true;
			}
		} catch (FileNotFoundException e) {
			try{
				String mDirPath = key.substring(0, key.indexOf("/"));
				String mFileName = key.substring(key.indexOf("/")+1);
				
				File mDirFile = new File(mCacheDir+"/"+mDirPath);

				if(!mDirFile.exists()){
					// mkdir makes one level, so a file part holding more slashes fails to open and
					// the method returns false.
					mDirFile.mkdir();
				}
				File outputfile = new File(mCacheDir+"/"+mDirPath,mFileName);

				BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(outputfile)); 
				boolean result;
				try {
					// PNG is lossless, so the quality value 90 is ignored.
					result = mBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
					bos.flush();
				} finally {
					bos.close();
				}
				BelleRoLog.e("FILE SAVE HERE: "+outputfile.getPath());
				
				if(result){
					return true;
				}
				
		    } catch (IOException a) 
		    {
		    	BelleRoLog.e("File SAVE ERROR");
		    	a.printStackTrace();
		    }
		} catch (IOException e) {
			BelleRoLog.e("ERROR2");
			e.printStackTrace();
		}
		
		return false;
	}
	public Bitmap getBitmap(String key){
		
		Bitmap bitmap = null;
		try {
			File bitmapFile = getFile(key);
			if(bitmapFile!=null){
				BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.inJustDecodeBounds = true;
	            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            opt.inPurgeable = true;
	            opt.inInputShareable = true;
	            // inJustDecodeBounds is cleared before decoding, so full-size pixels are read with
	            // no sampling.
	            opt.inJustDecodeBounds = false;
	            
				bitmap = BitmapFactory.decodeFile(bitmapFile.getPath(),opt);
			
			}
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
}
