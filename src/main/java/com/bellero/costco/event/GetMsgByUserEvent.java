/*
 * Retrieves messages posted by one user and delivers them as a list of PostMessageObject. The
 * constructor fixes the request to userID, the API key and an amount of "5". post() sends these
 * with the stored auth token and parses "result.messageList". It reports SUCCESS with the list,
 * ERROR with an empty list when the reply cannot be parsed, or ERROR with the raw response string
 * when the connection fails. Each Message carries this class name under "class" in its Bundle.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellero.costco.object.PostMessageObject;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgByUserEvent extends ConnectionEvent {
	private static String API_NAME = "/message/GetMsgByUser/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public GetMsgByUserEvent(String userID, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 BelleRoLog.e("userID:"+userID);
		 nameValuePairs.add(new BasicNameValuePair("userID",userID));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
		 // The amount is hard-coded as the string "5", and no skip field is sent, unlike the
		 // paging constructor of GetLineSpaceEvent.
		 nameValuePairs.add(new BasicNameValuePair("amount","5"));
	}
	@Override
	public void post() {
		BelleRoLog.e("login start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 try {
				JSONObject result = new JSONObject(resp);
				 ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
				 // If the "result" or "messageList" key is missing, JSONException is thrown and
				 // the handler receives an empty list with what ERROR.
				 JSONArray ja = result.getJSONObject("result").getJSONArray("messageList");
				 for(int i = 0; i<ja.length();i++){
					 JSONObject jo = ja.getJSONObject(i);
					 PostMessageObject post_message = new PostMessageObject();
					 post_message.setPostMessage(jo);
					 mMessageList.add(post_message);
					// Logged on every iteration, so n messages produce n log lines showing sizes 1
					// through n.
					BelleRoLog.e("user post message size:"+mMessageList.size());
				 }
				 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = mMessageList;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByUserEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
			    // unparsable response is reported as an error, with an empty list
			    if (mHandler != null) {
			    	 ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = mMessageList;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByUserEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			}	
			 // Posted after either the SUCCESS path or the parse-failure ERROR path, but not after
			 // a connection failure.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByUserEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
