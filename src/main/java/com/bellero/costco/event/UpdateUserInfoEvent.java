/*
 * Sends a UserAccount's profile fields to the update endpoint and passes the raw reply to the
 * handler inherited from ConnectionEvent, then posts any chained sub-event if the reply was not
 * the connection-error marker.
 */
package com.bellero.costco.event;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserInfoEvent extends ConnectionEvent {
	private static String API_NAME = "/account/UpdateUserInfo/";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	/**
	 * Field values are captured here, so later changes to the account go out only with a newly
	 * built event.
	 */
	public UpdateUserInfoEvent(Context context,
			UserAccount mUserAccount){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userID", mUserAccount.userID));
		nameValuePairs.add(new BasicNameValuePair("userName", mUserAccount.userName));
		nameValuePairs.add(new BasicNameValuePair("sex", mUserAccount.sex));
		nameValuePairs.add(new BasicNameValuePair("lineID", mUserAccount.LineID));
		nameValuePairs.add(new BasicNameValuePair("age", mUserAccount.age));
		nameValuePairs.add(new BasicNameValuePair("apiAccessKey", Utility.getAPIKey()));
	}
	@Override
	public void post() {
		String resp = httpPost(API_NAME, nameValuePairs,Utility.getAuthToken(),mContext);
		// On success the handler gets SUCCESS with the raw response string. The literal "Error"
		// gives ERROR instead.
		if(resp.compareTo(CONNECTION_ERROR)!=0){
			if(mHandler!=null){
				Message msg = Message.obtain(mHandler);
				msg.what = SUCCESS;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", UpdateUserInfoEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
			// The sub-event runs only after a non-error reply.
			if(mSubEvent!=null){
				mSubEvent.post();
			}
		}else{
			if(mHandler!=null){
				Message msg = Message.obtain(mHandler);
				msg.what = ERROR;
				msg.obj = resp;
				Bundle bundler = new Bundle();
				bundler.putString("class", UpdateUserInfoEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}

}
