/*
 * Sends a file together with a user's profile fields as one multipart POST on a single background
 * thread. uploadFile queues the work. upload writes the text parts, streams the file in 4096-byte
 * chunks while reporting progress to the caller's Handler, then writes the closing boundary and
 * reads the reply. The Handler gets MSG_FILE_UPDATE_FINISH at the end, and the file is deleted
 * after it.
 */
package com.bellero.costco.event;

import android.os.Handler;
import android.os.Message;

import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileUploadModule{
	public static final int MSG_FILE_UPDATE_FINISH 				= 1000;	
	public static final int MSG_FILE_UPDATING 				= 1001;	
	/**
	 * One worker thread, so uploads queued on this instance run one after another, and the static
	 * srcPath and mHandler keep the running upload's values.
	 */
	private static final int MAX_CONNECTION = 1;	
	private Executor mUploadPool;
	private static FileUploadModule  mFileUploadModule;
	private static String UPLOAD_FILE_URL = "/account/UpdateUserInfo/";
	private static String srcPath;
	private static Handler mHandler;
	/**
	 * Also sent for a non-OK reply and for a caught exception, not only for an oversized file.
	 */
	public static final int MSG_ERROR_FILE_OVER_LIMITER = 1405;	
	/**
	 * 1 MiB, 1,048,576 bytes; the checks use strictly greater than, so a file of exactly this size
	 * is still sent.
	 */
	public static final int FILE_OVER_LIMITER = 1024 * 1024;
	public static int ConnectionTimeOut = 5000;
	public static int SocketTimeOut = 5000;
	
	public FileUploadModule(){
		mUploadPool = Executors.newFixedThreadPool(MAX_CONNECTION);
		mFileUploadModule = this;
	}
	
	public static FileUploadModule  getInstance(){
		if(mFileUploadModule == null){
			mFileUploadModule = new FileUploadModule ();
		}
		return mFileUploadModule;
	}
	
	/**
	 * handler must be non-null, because the progress, error and finish messages are obtained from
	 * it without a check. Exceptions, including one from a null handler, are only printed by the
	 * runnable.
	 */
	public void uploadFile(final File outputfile,final UserAccount userAccount,Handler handler){
		
		
		mUploadPool.execute(new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					upload(outputfile,userAccount,handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}
	
	/**
	 * Returns true only when the reply is 200 "OK" with at least one body line; an empty 200 body
	 * leaves it false.
	 */
	private boolean upload(File outputfile,UserAccount userAccount,Handler handler) throws Exception{
		BelleRoLog.d("result start : "+ userAccount.userID);
		mHandler = handler;
		boolean result_boolean = false;
		srcPath = outputfile.getAbsolutePath();
		String end = "\r\n";	// \r redo \n　line break
		String twoHyphens = "--";
		// Each part starts with "--" and this boundary, the body ends with "--", the boundary and
		// "--", and the Content-Type header announces the same value.
		String boundary = "******";
		try {
			File mFile = new File(srcPath);
			StringBuilder sb = new StringBuilder();

			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "authToken" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			// Each text part is a header, a blank line, then the value; string concatenation
			// writes a null value as the text "null".
			sb.append(Utility.getAuthToken()+end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "userID" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(userAccount.userID +end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "userName" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(userAccount.userName +end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "sex" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(userAccount.sex +end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "lineID" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(userAccount.LineID +end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "age" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(userAccount.age+ end);
			
			sb.append(twoHyphens+boundary+end);
			sb.append("Content-Disposition: form-data; name=\"" + "apiAccessKey" + "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);			
			sb.append(Utility.getAPIKey()+end);

			sb.append(twoHyphens+boundary+end);
			// Only the name after the last "/" is sent, e.g. "/sdcard/pics/me.jpg" becomes
			// "me.jpg"; the file bytes follow this header directly.
			sb.append("Content-Disposition: form-data; name=\"" + "pic" + "\";" +" filename=\""+ srcPath.substring(srcPath.lastIndexOf("/")+1)+ "\"" + end);	// Content-Disposition 為form-data 給接收端伺服器
			sb.append(end);
			
			// Encoded to bytes first, so the lengths declared for fixed-length streaming are byte
			// counts, not character counts.
			byte[] before = sb.toString().getBytes("UTF-8");
			byte[] after = (end+twoHyphens+boundary+twoHyphens+end).getBytes("UTF-8");  // after 資料
			
			URL url = new URL(Utility.getAPIHost() + UPLOAD_FILE_URL);				// initial URL
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			BelleRoLog.e("upload file length: " + mFile.length());
			// The declared length is the sum of the three parts, e.g. 600 + 50,000 + 14 = 50,614;
			// after is always 14 bytes, and a file over FILE_OVER_LIMITER counts 0 as none of it is
			// sent. The int cast limits the total to under 2 GiB.
			httpURLConnection.setFixedLengthStreamingMode((int) (before.length + (mFile.length()>FILE_OVER_LIMITER ? 0 : mFile.length()) + after.length));	// 設定檔案大小
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setReadTimeout(SocketTimeOut);
			httpURLConnection.setConnectTimeout(ConnectionTimeOut);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			
			httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);	// HTTP header Content-Type 設定
			
			// Fixed-length mode means the bytes written from here on must add up to the declared
			// length.
			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
			dos.write(before);
			FileInputStream fis = new FileInputStream(srcPath);
			byte[] buffer = new byte[4096];	// byte 的陣列buffer，緩衝區：每次讀取到緩衝區取出
			int count = -1;	// Count 每次讀取到緩衝器，記錄緩衝區儲存在位元組數
			int pos = 0;
			boolean error = false;
			// The size check runs after the leading part is written. An oversized file skips the
			// loop but still writes the closing boundary, so the user fields are saved without it.
			if (mFile.length()>FILE_OVER_LIMITER){
				error = true;
				if (mHandler !=null) {
					Message msg = mHandler.obtainMessage(MSG_ERROR_FILE_OVER_LIMITER);
					mHandler.sendMessage(msg);
				}
				result_boolean = false;
			}
			// Example: a 10,000-byte file is read as 4096, 4096 and 1808 bytes, sending progress
			// arg1 values 4096, 8192 and 10000 with arg2 10000 before each chunk is written.
			while (!error && (count = fis.read(buffer)) != -1) {	// 如果有 count 大小儲存，從指定的開始檔案輸出緩衝器
				pos += count;
				BelleRoLog.e("update: "+pos +"/"+ mFile.length());
				Message msg = mHandler.obtainMessage(MSG_FILE_UPDATING);
				msg.arg1 = pos;
				msg.arg2 = (int) mFile.length();
				mHandler.sendMessage(msg);
				dos.write(buffer, 0, count);
			}
			
			// Written on every path without an exception, including the oversized case, so the
			// multipart body is closed.
			dos.write(after);
			fis.close();
			
			dos.flush();
			// 取得Response內容
			int res = httpURLConnection.getResponseCode();
			String result = httpURLConnection.getResponseMessage();
			BufferedReader reader;
			// Both the numeric status and the reason phrase must match; a 200 with another phrase
			// counts as a failure.
			if (res == 200 && result.equals("OK")) {	// 判別回傳狀態是否為 ResponseOK
				reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				while ((result = reader.readLine()) != null) {
					result_boolean = true;
					BelleRoLog.d(result+"");
				}
			}
			else{
				BelleRoLog.d("result upload failure:"+result+" res:"+res);
				BelleRoLog.d("result upload failure");
				Message msg = mHandler.obtainMessage(MSG_ERROR_FILE_OVER_LIMITER);
				mHandler.sendMessage(msg);
			}
			
			dos.close();
			httpURLConnection.disconnect();
			
		} catch (Exception e) {
			e.printStackTrace();
			BelleRoLog.d("exception"+e.getMessage());
			// A failed connection, write or read is reported as a failed upload.
			Message msg = mHandler.obtainMessage(MSG_ERROR_FILE_OVER_LIMITER);
			mHandler.sendMessage(msg);
		}catch (OutOfMemoryError e) {
			BelleRoLog.d("OutOfMemoryError"+e.getMessage());
		}
		BelleRoLog.d("result finish:");
		// Follows every success or caught failure, so the caller can treat it as the end of the
		// upload whatever came before.
		Message msg = mHandler.obtainMessage(MSG_FILE_UPDATE_FINISH);
		mHandler.sendMessage(msg);
		// The caller's file is removed after sending, so it must not be needed afterwards.
		if(outputfile.exists()){
			outputfile.delete();
		}
		return result_boolean;
	}
}
