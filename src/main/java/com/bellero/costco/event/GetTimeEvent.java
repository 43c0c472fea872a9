/*
 * Asks the server for its time and forwards the raw response string to a handler without parsing
 * it, tagging the Message with this class name.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public class GetTimeEvent extends ConnectionEvent {
	private static String API_NAME = "/system/getservertime/";
	 private Context mContext;
	public GetTimeEvent(Context context) {
		mContext = context;
	}

	@Override
	public void post() {
		 // Both the form fields and the auth token are null, so this request does not depend on
		 // the key or token stored in Utility.
		 String resp = httpPost(API_NAME, null,null, mContext);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetTimeEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			}
			 // A chained sub-event runs only when a response came back.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetTimeEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
