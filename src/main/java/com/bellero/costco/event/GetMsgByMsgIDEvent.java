/*
 * Fetches a single message by ID and passes its "result" JSON object straight to a handler without
 * building a model object. post() sends msgID and the API key with the auth token. It reports
 * SUCCESS with the parsed object, or with the raw response string if the reply is not valid JSON
 * or lacks "result"; only a connection failure yields ERROR. The Bundle entry "class" names this
 * event for a shared handler, and any chained sub-event is posted once a reply arrives.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgByMsgIDEvent  extends ConnectionEvent {
	private static String API_NAME = "/message/GetMsgByMsgID/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public GetMsgByMsgIDEvent(String msgID, Context context) {
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("msgID",msgID));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
	}
	@Override
	public void post() {
		BelleRoLog.e("GetMsgByMsgID start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 // The comparison with CONNECTION_ERROR is the only test that decides between ERROR and
		 // SUCCESS in this event.
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 try {
				JSONObject ja = new JSONObject(resp).getJSONObject("result");
				BelleRoLog.e("here:"+ja.toString());
				 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					// obj is a JSONObject here but a String on parse failure, and both use what
					// SUCCESS, so the receiver must check the type of obj.
					msg.obj = ja;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByMsgIDEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
			    // unparsable response is passed on as the raw string
			    if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByMsgIDEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			}	
			 // Reached after either SUCCESS path, never after a connection error.
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetMsgByMsgIDEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
