/*
 * Loads the current user's favorite list from the server and delivers it to a handler as
 * UserDataObject instances. Only the API key is sent as a form field, and the auth token comes
 * from Utility at post time. post() parses "result.favoriteList" and builds one UserDataObject
 * from each entry's nested "targetUserData" object. It then sends a SUCCESS Message tagged with
 * this class name in its Bundle; a connection failure sends ERROR with the raw response string
 * instead.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellero.costco.object.UserDataObject;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoriteListEvent extends ConnectionEvent {
	private static String API_NAME = "/Favorite/GetFavoriteList/";
	private List<NameValuePair> nameValuePairs;
	 private Context mContext;
	public GetFavoriteListEvent(Context context) {
		mContext = context;
		 nameValuePairs = new ArrayList<NameValuePair>();
		 nameValuePairs.add(new BasicNameValuePair("apiAccessKey",Utility.getAPIKey()));
	}
	@Override
	public void post() {
		BelleRoLog.e("getFavorite start:");
		 String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(), mContext);
		 BelleRoLog.e("getFavorite resp:"+resp);
		 // On connection failure, neither parsing nor the chained sub-event runs.
		 if(resp.compareTo(CONNECTION_ERROR) != 0){
			 try {
				JSONObject result = new JSONObject(resp);
				 ArrayList<UserDataObject> mUserList = new ArrayList<UserDataObject>();
				 JSONArray ja = result.getJSONObject("result").getJSONArray("favoriteList");
				 for(int i = 0; i<ja.length();i++){
					 JSONObject jo = ja.getJSONObject(i);
					 UserDataObject userData = new UserDataObject();
					 // An entry lacking "targetUserData" throws JSONException, which discards the
					 // entries already built and sends the empty ERROR list from the catch block
					 // instead.
					 userData.setUserData(jo.getJSONObject("targetUserData"));
					 mUserList.add(userData);
				 }
				 if (mHandler != null) {
						Message msg = Message.obtain(mHandler);
						msg.what = SUCCESS;
						msg.obj = mUserList;
						Bundle bundler = new Bundle();
						bundler.putString("class", GetFavoriteListEvent.class.getName());
						msg.setData(bundler);
						mHandler.sendMessage(msg);
					}
			} catch (JSONException e) {
				// A parse failure reports what ERROR with an empty list, so the receiver can tell
				// it apart from an empty favorite list.
				if (mHandler != null) {
					 ArrayList<UserDataObject> mUserList = new ArrayList<UserDataObject>();
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = mUserList;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetFavoriteListEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
				e.printStackTrace();
			}	
			 // Fires on both the parsed path and the unparsable path.
			 if(mSubEvent!=null){
					mSubEvent.post();
				}
		 }else{
			 if (mHandler != null) {
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = resp;
					Bundle bundler = new Bundle();
					bundler.putString("class", GetFavoriteListEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
			} 
		 }
		
	}

}
