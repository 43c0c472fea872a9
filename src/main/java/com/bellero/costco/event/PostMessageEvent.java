/*
 * Posts a text message to a room and passes the server's raw response string to a handler. Any
 * reply is reported as SUCCESS, and ERROR is sent only when the connection fails. The message text
 * and roomID are sent as given along with the API key, and the request carries the stored auth
 * token.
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

public class PostMessageEvent extends ConnectionEvent {
	private static String API_NAME = "/message/PostMsg/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public PostMessageEvent(String message,String roomID, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 // roomID is taken as a string and is not checked for being empty.
		 BelleRoLog.e("roomID:"+roomID);
		 nameValuePairs.add(new BasicNameValuePair("message",message));
		 nameValuePairs.add(new BasicNameValuePair("roomID",roomID));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
	}
	@Override
	public void post() {
		BelleRoLog.e("login start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", PostMessageEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			}
			 // Runs only after httpPost has returned a reply, so an event chained here starts
			 // after the post has been sent.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", PostMessageEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
