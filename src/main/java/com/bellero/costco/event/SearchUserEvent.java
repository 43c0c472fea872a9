/*
 * Turns a SearchConditionObject into form parameters for the user-search endpoint, posts them with
 * the API key and auth token, and turns the reply's result.userDataList array into UserDataObject
 * entries for the handler inherited from ConnectionEvent. Parameters are fixed when the event is
 * built, so post() sends the same query each time it runs. The two constructors differ in paging:
 * the second sends a given lastLoginTime cursor and flags the event as a follow-up. Any chained
 * sub-event is posted after a reply is handled, but not after a connection error.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellero.costco.object.SearchConditionObject;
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

/**
 * Searches users. The handler gets what SUCCESS with an ArrayList of UserDataObject, or ERROR with
 * the raw "Error" string (an empty list for a reply that does not parse). arg1 is 1 for a
 * follow-up request and 0 for a first search.
 */
public class SearchUserEvent extends ConnectionEvent {
	private static String API_NAME = "/account/SearchUser/";
	/**
	 * Page size sent as "amount" by both constructors; it is read at construction, so a change
	 * affects only events built afterwards. The condition's own amount field is not read.
	 */
	public static int USER_AMOUNT = 20;
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	/**
	 * Set only by the paging constructor and copied into arg1 of every message post() sends.
	 */
	private boolean isMore = false;
	public SearchUserEvent(SearchConditionObject sco,Context mContext){
		this.mContext = mContext;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apiAccessKey", Utility.getAPIKey()));
		nameValuePairs.add(new BasicNameValuePair("sex", sco.sex));
		nameValuePairs.add(new BasicNameValuePair("pic", String.valueOf(sco.pic)));
		// Age bounds go out only as a pair: s_age "20" with a null e_age sends neither.
		if(sco.s_age!=null && sco.e_age !=null){
			nameValuePairs.add(new BasicNameValuePair("s_age", sco.s_age));
			nameValuePairs.add(new BasicNameValuePair("e_age", sco.e_age));

			BelleRoLog.e("s_age: "+sco.s_age);
			BelleRoLog.e("e_age: "+sco.e_age);
		}
		// userName, lineID and lastLoginTime are each sent only when non-null; sex and pic are
		// always sent.
		if(sco.userName!=null){
			nameValuePairs.add(new BasicNameValuePair("userName", sco.userName));
		}
		if(sco.lineID!=null){
			nameValuePairs.add(new BasicNameValuePair("lineID", sco.lineID));
		}
		if(sco.lastLoginTime!=null){
			nameValuePairs.add(new BasicNameValuePair("lastLoginTime", sco.lastLoginTime));
		}
		nameValuePairs.add(new BasicNameValuePair("amount",String.valueOf(USER_AMOUNT)));

		
		
	}
	public SearchUserEvent(SearchConditionObject sco,String lastLoginTime,Context mContext){
		this.mContext = mContext;
		isMore = true;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apiAccessKey", Utility.getAPIKey()));
		nameValuePairs.add(new BasicNameValuePair("sex", sco.sex));
		nameValuePairs.add(new BasicNameValuePair("lastLoginTime", lastLoginTime));
		
		nameValuePairs.add(new BasicNameValuePair("pic", String.valueOf(sco.pic)));
		if(sco.s_age!=null && sco.e_age !=null){
			nameValuePairs.add(new BasicNameValuePair("s_age", sco.s_age));
			nameValuePairs.add(new BasicNameValuePair("e_age", sco.e_age));
		}
		if(sco.userName!=null){
			nameValuePairs.add(new BasicNameValuePair("userName", sco.userName));
		}
		if(sco.lineID!=null){
			nameValuePairs.add(new BasicNameValuePair("lineID", sco.lineID));
		}
		// The given paging cursor stands in for the condition's own lastLoginTime, so one is sent.
		if(sco.lastLoginTime!=null && lastLoginTime==null){
			nameValuePairs.add(new BasicNameValuePair("lastLoginTime", sco.lastLoginTime));
		}
		nameValuePairs.add(new BasicNameValuePair("amount",String.valueOf(USER_AMOUNT)));
	}
	@Override
	public void post() {
		BelleRoLog.e("Search start:");
		String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(),mContext);
		BelleRoLog.e("Search resp:"+resp);
		if(resp.compareTo(CONNECTION_ERROR)!=0){
			try {
				JSONObject result = new JSONObject(resp);
				ArrayList<UserDataObject>mUserList = new ArrayList<UserDataObject>();
				// Expects {"result":{"userDataList":[...]}}; a missing key or wrong type throws
				// JSONException and lands in the catch below.
				JSONArray ja = result.getJSONObject("result").getJSONArray("userDataList");
				for(int i=0;i<ja.length();i++){
					JSONObject jo = ja.getJSONObject(i);
					UserDataObject userData = new UserDataObject();
					// Keys missing from an entry leave that field at its empty-string default.
					userData.setUserData(jo);
					mUserList.add(userData);
				}
				if(mHandler!=null){
					Message msg = Message.obtain(mHandler);
					msg.what = SUCCESS;
					msg.obj = mUserList;
					msg.arg1 = (isMore)?1:0;
					Bundle bundler = new Bundle();
					// The class name in the bundle lets one handler shared by several events tell
					// which one replied.
					bundler.putString("class", SearchUserEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				// Malformed JSON produces ERROR with an empty list, so the handler can tell it
				// apart from zero matches.
				if(mHandler!=null){
					// A fresh list is sent, so entries parsed before the failure are dropped.
					ArrayList<UserDataObject>mUserList = new ArrayList<UserDataObject>();
					Message msg = Message.obtain(mHandler);
					msg.what = ERROR;
					msg.obj = mUserList;
					msg.arg1 = (isMore)?1:0;
					Bundle bundler = new Bundle();
					bundler.putString("class", SearchUserEvent.class.getName());
					msg.setData(bundler);
					mHandler.sendMessage(msg);
				}
				e.printStackTrace();
			}
			
			// Runs after the handler message is queued, on success and on parse failure alike.
			if(mSubEvent!=null){
				mSubEvent.post();
			}
		}else{
			if(mHandler!=null){
				Message msg = Message.obtain(mHandler);
				msg.what = ERROR;
				// Here obj is the response string, not a list, so a handler must check what before
				// casting.
				msg.obj = resp;
				msg.arg1 = (isMore)?1:0;
				Bundle bundler = new Bundle();
				bundler.putString("class", SearchUserEvent.class.getName());
				msg.setData(bundler);
				
				mHandler.sendMessage(msg);
			}
		}
	}

}
