/*
 * Base for request events: a subclass builds its form fields, implements post() around httpPost,
 * and reports through the Handler given to setHandler. The event given to addSubEvent can follow
 * it. httpPost sends one form-encoded POST to the API host and returns the body text on HTTP 200
 * or the CONNECTION_ERROR string otherwise. It retries network failures by calling itself.
 */
package com.bellero.costco.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bellero.costco.ReplyMessageActivity;
import com.bellero.costco.RestartReceiver;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionEvent{
	/**
	 * what codes used by subclasses; CONNECTION_ERROR is the exact string httpPost returns on
	 * failure, which callers compare with the response.
	 */
	public static final int SUCCESS 		= 10001;
	public static final int PLEASE_LOGIN_FIRST= 10003;    		
	public static final int ERROR 			= 10004;    		
	public static final String CONNECTION_ERROR = "Error";
	
	protected Handler mHandler;
	protected ConnectionEvent mSubEvent;
	public static final int RETRY_MAX = 3;
	/**
	 * Failed attempts for this object. It is only ever incremented, so all httpPost calls on one
	 * event share three failures; once they are used up, every call returns CONNECTION_ERROR
	 * without sending.
	 */
	private int retry = 0;
	/**
	 * Static millisecond limits read as each request is built, so changing them affects every
	 * later request.
	 */
	public static int ConnectionTimeOut = 5000;
	public static int SocketTimeOut = 5000;
	public static String E402 = "Connection.SocketTimeOut";
	public static String E403 = "Connection.Unknow.Error";
	public static String E404 = "Connection.Error";
	public static String E405 = "User Name not exist";
	public static String E406 = "Pwd Error";
	public static String E407 = "Phone not exist";
	public static String E408 = "ApiKey is wrong";
	public static String E409 = "Token is invalidate";
	public static String E410 = "ERROR 500";
	public static String SUCCESSFUL = "Connection.successful";
	
	public ConnectionEvent(){
		
	}
	public abstract void post();
	
	public String httpPost(String API_NAME,List<NameValuePair> nameValuePairs,String token,Context context){
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, ConnectionTimeOut); 
		HttpConnectionParams.setSoTimeout(params, SocketTimeOut);
		
		if(retry == RETRY_MAX)
			return CONNECTION_ERROR;
		HttpPost httpPost = new HttpPost(Utility.getAPIHost() + API_NAME);
		
		BelleRoLog.d("bellero : bellero.http.url= " + httpPost.getURI());
		
		try {
			// A retry reuses the list, so the token is added only once.
			if(token != null && !nameValuePairs.contains(new BasicNameValuePair("authToken", token))){
				nameValuePairs.add(new BasicNameValuePair("authToken", token));	
			}
			
			if(nameValuePairs!=null){
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			}
			HttpResponse response = httpClient.execute(httpPost);	
			// Only status 200 reads the body.
			if(response.getStatusLine().getStatusCode()==200&& response !=null){			
				String result = EntityUtils.toString(response.getEntity());
				BelleRoLog.d("bellero.http.input= " + result);
				try {
					// The body is returned whether it parses or not: bad JSON, or a missing
					// "result" object or "errorCode", lands in the JSONException catch and the raw
					// text still goes back.
					JSONObject json = new JSONObject(result);
					String resultObject= json.getJSONObject("result").getString("errorCode"); 
					if( resultObject.compareTo("E006")==0 ){
						// Invalid token: schedule a restart through RestartReceiver and kill the process
						Intent mIntent = new Intent(context.getApplicationContext(), RestartReceiver.class);
						if(ReplyMessageActivity.msgID!=null){
							/*------Last View is ReplyMessageActivity and messageid is ReplyMessageActivity.msgID*/
		  					BelleRoLog.e("notify start");
		  					mIntent.putExtra("messageID", ReplyMessageActivity.msgID);
		  					mIntent.putExtra("notify", "notify");
		  				}
						// Extras do not count when intents are matched, so an existing matching
						// PendingIntent gets this intent's extras (FLAG_UPDATE_CURRENT).
						PendingIntent mPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		  				AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		  				// Sets an alarm - note this alarm will be lost if the phone is turned off and on again
		  				mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50, mPendingIntent); 
		  				android.os.Process.killProcess(android.os.Process.myPid()) ; 
		  				System.exit(0);
		  				result = E409;
					}		
				} catch (JSONException e) {
					e.printStackTrace();
					BelleRoLog.e("here");
				}
							
				return result;
			}else{
				// Both branches return CONNECTION_ERROR without retrying; 500 differs only in the
				// logged text.
				if(response.getStatusLine().getStatusCode() == 500){ 
					BelleRoLog.e(E410);
					return CONNECTION_ERROR;
				}
				else{
					BelleRoLog.e(E404);
					return CONNECTION_ERROR;
				}
					
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Trace: failures with retry at 0 and 1 recurse; the third raises it to 3, equal to
			// RETRY_MAX, and returns CONNECTION_ERROR. The nested call runs inside this catch, so
			// this client is shut down only after it returns.
			retry++;
			if(retry == RETRY_MAX)
			{
				BelleRoLog.d(E404);
				return CONNECTION_ERROR;
			}
			else
				return httpPost(API_NAME,nameValuePairs,token,context);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// A timeout follows the same three-failure rule as an unknown host but logs E402.
			retry++;
			if(retry == RETRY_MAX){
				BelleRoLog.e(E402);
				return CONNECTION_ERROR;
			}
			else
				return httpPost(API_NAME,nameValuePairs,token,context);
		} catch (IOException e) {
			// The catches above handle subtypes of IOException, so they must stay before this one
			// to compile.
			e.printStackTrace();
		} finally {
			// Each call makes its own client, so its connection is released however the call ends.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Encoding, protocol and other I/O failures reach here after finally, and draw on the same
		// retry counter as the catches.
		retry++;
		
		if(retry == RETRY_MAX){
		
			BelleRoLog.e(E402);
			return CONNECTION_ERROR;
		}
		else
			return httpPost(API_NAME,nameValuePairs,token,context);
	}
	
	/**
	 * Without a handler, subclasses skip their result messages but still run the sub-event on
	 * success.
	 */
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	/**
	 * Holds one chained event; a second call replaces the first.
	 */
	public void addSubEvent(ConnectionEvent event){
		mSubEvent = event;
	}
}
