/*
 * Requests a user's profile and hands the raw, unparsed response string to a handler, with what
 * SUCCESS, or ERROR when the connection fails. Reading the JSON is left to the receiver. The
 * Bundle entry "class" names this event so a shared handler can route the reply.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserInfoEvent extends ConnectionEvent {
	private static String API_NAME = "/account/GetUserInfo/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public GetUserInfoEvent(String userID, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 BelleRoLog.e("userID:"+userID);
		 nameValuePairs.add(new BasicNameValuePair("userID",userID));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
	}
	@Override
	public void post() {
		BelleRoLog.e("getUserInfo start:");
		 // Any response other than CONNECTION_ERROR counts as SUCCESS, whatever the reply body
		 // says.
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetUserInfoEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			}
			 // Skipped on connection failure, so a chain of events stops at the first event that
			 // cannot reach the server.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetUserInfoEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
