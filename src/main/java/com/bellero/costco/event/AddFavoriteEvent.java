/*
 * Posts a favorite-add request for one target user and reports the result to an optional Handler.
 * The constructor fixes the form fields. post() blocks on ConnectionEvent.httpPost, which adds the
 * auth token when there is one, then sends one SUCCESS or ERROR Message. That Message has the
 * response text in obj and this class's name under "class", the key EventHandler.getClassName
 * reads.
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

public class AddFavoriteEvent extends ConnectionEvent{
	private static String API_NAME = "/Favorite/AddFavorite/";
	private List<NameValuePair> nameValuePairs;
	private Context mContext;
	public AddFavoriteEvent(String userID,Context context){
		mContext = context;
		nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("targetUserID", userID));
		nameValuePairs.add(new BasicNameValuePair("apiAccessKey", Utility.getAPIKey()));
	}
	
	@Override
	public void post() {
		BelleRoLog.e("AddFavoriteEvent start:");
		String resp = httpPost(API_NAME,nameValuePairs,Utility.getAuthToken(),mContext);
		// Only the exact CONNECTION_ERROR string is a failure; a JSON reply with an errorCode
		// other than E006 still counts as success.
		if(resp.compareTo(CONNECTION_ERROR)!=0){
			if (mHandler !=null) {
				Message msg = Message.obtain(mHandler);
				msg.what = SUCCESS;
				msg.obj = resp;
				
				Bundle bundler = new Bundle();
				bundler.putString("class", AddFavoriteEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			} 
			if(mSubEvent!=null)
				mSubEvent.post();
		}else{
			if (mHandler !=null) {				
				Message msg = Message.obtain(mHandler);
				msg.what = ERROR;
				msg.obj = resp;
				
				Bundle bundler = new Bundle();
				bundler.putString("class", AddFavoriteEvent.class.getName());
				msg.setData(bundler);
				mHandler.sendMessage(msg);
			}
		}
	}
	
}
