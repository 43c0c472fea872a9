/*
 * Fetches the comments of one message from the server and hands them to a handler as a list of
 * PostMessageObject. The constructor builds the form fields once. post() sends them with the
 * stored auth token and parses "result.commentList" into objects. It reports the outcome as an
 * android.os.Message whose what is SUCCESS or ERROR and whose data Bundle names this class, so a
 * handler shared by several events can tell replies apart. When any reply arrives, a chained
 * sub-event is posted next, whether the reply parsed or not.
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

public class GetCommentByMsgIDEvent extends ConnectionEvent {
	private static String API_NAME = "/message/GetCommentByMsgID/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	/**
	 * msgID is sent as given, and the API access key is read from Utility here at construction
	 * rather than when post() runs.
	 */
	public GetCommentByMsgIDEvent(String msgID, Context context) {
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("msgID",msgID));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
	}
	@Override
	public void post() {
		BelleRoLog.e("GetCommentByMsgIDEvent start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 // A response equal to CONNECTION_ERROR skips both parsing and the sub-event, and that
		 // string itself becomes obj of an ERROR message.
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 try {
				 JSONObject result = new JSONObject(resp);
				 ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
				 // If the "result" or "commentList" key is missing, JSONException is thrown, so
				 // the handler gets what ERROR, with an empty list.
				 JSONArray ja = result.getJSONObject("result").getJSONArray("commentList");
				 for(int i = 0; i<ja.length();i++){
					 JSONObject jo = ja.getJSONObject(i);
					 PostMessageObject post_message = new PostMessageObject();
					 // Each array element is handed whole to setPostMessage, so an empty
					 // commentList still yields an empty list with what SUCCESS.
					 post_message.setPostMessage(jo);
					 mMessageList.add(post_message);
				 }
				 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = mMessageList;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetCommentByMsgIDEvent.class.getName());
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
					bundler.putString("class", GetCommentByMsgIDEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			}	
			 // Runs after both the success path and the parse-failure path, so a chained event
			 // still fires when the reply could not be read.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetCommentByMsgIDEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
