/*
 * Logs a user in by posting their ID, the password stored for that ID, the API key, a fixed device
 * code and the device's GCM registration ID. post() sends these without an auth token. It forwards
 * the raw response string to the handler as SUCCESS, or as ERROR on connection failure, leaving
 * the reply for the receiver to parse.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginEvent extends ConnectionEvent {
	private static String API_NAME = "/account/login/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public LoginEvent(String id, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("userID",id));
		 // The password comes from Utility.getProfilePW for the same id, not from the caller.
		 nameValuePairs.add(new BasicNameValuePair("password",Utility.getProfilePW(id)));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
		 nameValuePairs.add(new BasicNameValuePair("device","000"));
		 // fall back to a placeholder id when the device has no GCM registration yet
		 if(GCMRegistrar.getRegistrationId(context).equals("")){
			 nameValuePairs.add(new BasicNameValuePair("registerID","test"));
		 }else{
			 nameValuePairs.add(new BasicNameValuePair("registerID",GCMRegistrar.getRegistrationId(context)));
		 }
		
	}
	@Override
	public void post() {
		BelleRoLog.e("login start:");
		 // The token argument is null here, unlike the events that pass Utility.getAuthToken().
		 String resp = httpPost(API_NAME, nameValuePairs,null, mContext);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", LoginEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			}
			 // A chained sub-event, if any, runs only once a response has arrived.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", LoginEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
