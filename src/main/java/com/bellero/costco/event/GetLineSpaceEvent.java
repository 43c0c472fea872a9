/*
 * Requests the messages near a GPS position and records the server's room ID in the shared
 * MyLocation singleton. One constructor asks for a first load; the other adds "skip" and "amount"
 * for paging and sets isMore. post() stores "result.roomID" in MyLocation and parses
 * "result.messageList" into PostMessageObject instances. It then sends a Message whose arg1 is 1
 * for a paged request and 0 otherwise, and whose arg2 carries the room ID as an int, so the
 * receiver knows both the kind of request and the room the list belongs to.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.bellero.costco.object.MyLocation;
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

public class GetLineSpaceEvent extends ConnectionEvent {
	private static String API_NAME = "/message/GetMsgByLocation/";
	private List<NameValuePair> nameValuePairs;
	/**
	 * Set only by the paging constructor and copied into arg1 of every reply, so the handler can
	 * tell a next-page result from a first load.
	 */
	private boolean isMore = false;
	 private Context mContext;
	public GetLineSpaceEvent(MyLocation _myLocation, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("gps_lon",Double.toString(_myLocation.gps_lon)));
		 nameValuePairs.add(new BasicNameValuePair("gps_lat",Double.toString(_myLocation.gps_lat)));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
		
	}
	
	/**
	 * skip is passed through unchanged as a string, while amount is formatted with
	 * Integer.toString, so amount 20 is sent as "20".
	 */
	public GetLineSpaceEvent(MyLocation _myLocation,String skip,int amount, Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 isMore = true;
		 nameValuePairs.add(new BasicNameValuePair("gps_lon",Double.toString(_myLocation.gps_lon)));
		 nameValuePairs.add(new BasicNameValuePair("gps_lat",Double.toString(_myLocation.gps_lat)));
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
		 nameValuePairs.add(new BasicNameValuePair("skip",skip));
		 BelleRoLog.e("skip: "+skip);
		 nameValuePairs.add(new BasicNameValuePair("amount",Integer.toString(amount)));
		
	}
	

	@Override
	public void post() {
		BelleRoLog.e("linespace start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 BelleRoLog.e("linespace resp:"+resp);
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 try {
				 JSONObject result = new JSONObject(resp);
				 Log.e("bellero", "linespace result:"+result);
				 // This is written before messageList is read, so a reply with a roomID but a
				 // malformed messageList still updates MyLocation while the handler receives the
				 // fallback from the catch block.
				 MyLocation.getInstance().roomID = result.getJSONObject("result").getString("roomID");
				 ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
				 JSONArray ja = result.getJSONObject("result").getJSONArray("messageList");
				 for(int i = 0; i<ja.length();i++){
					 JSONObject jo = ja.getJSONObject(i);
					 PostMessageObject post_message = new PostMessageObject();
					 post_message.setPostMessage(jo);
					 mMessageList.add(post_message);
				 }
				 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = mMessageList;
					msg.arg1 = isMore?1:0;
					// roomID is parsed as a decimal int for arg2, so "42" gives arg2 42.
					msg.arg2 = Integer.valueOf(MyLocation.getInstance().roomID);
					Bundle bundler = new Bundle();
					bundler.putString("class", GetLineSpaceEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
			    // unparsable response: empty list, keep the last known room if any
			    if (mHandler != null) {
			    	 ArrayList<PostMessageObject> mMessageList = new ArrayList<PostMessageObject>();
					Message msg = Message.obtain(mHandler);
					// Unlike most of these events, a parse failure here is still reported as
					// SUCCESS with an empty list. arg2 falls back to the last stored roomID, or to
					// 0 when none is stored.
					msg.what = SUCCESS;
					msg.obj = mMessageList;
					msg.arg1 = isMore?1:0;
					if(MyLocation.getInstance().roomID.compareTo("") != 0){
						msg.arg2 = Integer.valueOf(MyLocation.getInstance().roomID);
					}else{
						MyLocation.getInstance().roomID = "";
						msg.arg2 = 0;
					}
					Bundle bundler = new Bundle();
					bundler.putString("class", GetLineSpaceEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
				   e.printStackTrace();
			}	
			 if(mSubEvent!=null){
					mSubEvent.post();
			}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					// arg2 is left unset here; only arg1 and the raw response string are filled
					// in.
					msg.arg1 = isMore?1:0;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetLineSpaceEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
