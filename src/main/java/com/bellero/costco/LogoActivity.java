/*
 * Splash screen that runs the startup chain of server calls and then opens the next screen.
 * onCreate queues a time request and makes sure the device has a GCM registration. Every response
 * arrives at the single mHttpHandler. A successful time reply queues a login carrying a user-info
 * sub-event, and the login reply stores the user ID and auth token through Utility. The user-info
 * reply fills the UserAccount singleton, closes this activity and starts ReplyMessageActivity or
 * MainActivity. A failure at any step leaves the splash screen open.
 */
package com.bellero.costco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.bellero.costco.connection.ConnectionService;
import com.bellero.costco.event.ConnectionEvent;
import com.bellero.costco.event.EventHandler;
import com.bellero.costco.event.GetTimeEvent;
import com.bellero.costco.event.GetUserInfoEvent;
import com.bellero.costco.event.LoginEvent;
import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;
import com.bellero.costco.tool.BelleRoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends Activity{
    GridView mGridView;
    String msgID;
    String notify;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Null unless the launching intent carries "messageID"; whether it is set later decides
        // between the reply screen and MainActivity.
        msgID = getIntent().getStringExtra("messageID");
        notify = getIntent().getStringExtra("notify");

        // Only the time request is queued here; login and user info are queued from its success
        // response, so they start only after the server time has arrived.
        GetTimeEvent mGetTimeEvent = new GetTimeEvent(getApplicationContext());
        mGetTimeEvent.setHandler(mHttpHandler);
        ConnectionService.getInstance().addAction(mGetTimeEvent);

        // These GCMRegistrar checks throw if the device cannot use GCM or the manifest lacks the
        // required declarations.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        
        // An empty ID means no registration is stored yet, so one is requested; the result arrives
        // asynchronously in GCMIntentService.onRegistered or onError.
        if (regId.equals("")) {
            BelleRoLog.e("gcm Not Yet register");
          GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            BelleRoLog.e("gcm Already registered:"+regId);

        }
    }
    // handler for server responses
    EventHandler mHttpHandler = new EventHandler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // One handler receives the results of all three events and tells them apart by the
            // event's class name. SUCCESS is handled as success and ERROR as a connection
            // error.
            if (getClassName(msg).compareTo(GetTimeEvent.class.getName()) == 0)
            {

                // On a time error only a toast is shown and nothing further is queued, so the
                // chain stops here.
                if (msg.what == ConnectionEvent.ERROR)
                {
                    BelleRoLog.e("Connection to server error");
                   Toast.makeText(LogoActivity.this, getResources().getString(R.string.connect_timeout),Toast.LENGTH_LONG).show();

                }
                else if (msg.what == ConnectionEvent.SUCCESS)
                {
                	BelleRoLog.e("Connection to server OK");
                    String resp = (String) msg.obj;
                    try
                    {
                        JSONObject result = new JSONObject(resp);
                        // A missing or non-numeric "time" throws before the login is queued, which
                        // stops the chain with no message to the user.
                        Utility.setTimeDiff(result.getLong("time"));
                        //Add Login event
                    	LoginEvent mLoginEvent = new LoginEvent(Utility.getUserID(LogoActivity.this), LogoActivity.this);
                    	mLoginEvent.setHandler(mHttpHandler);
                    	
                    	GetUserInfoEvent mGetUserInfoEvent = new GetUserInfoEvent(Utility.getUserID(LogoActivity.this), LogoActivity.this);
                    	mGetUserInfoEvent.setHandler(mHttpHandler);
                    	// User info is attached as a sub-event of the login instead of being
                    	// queued separately; both report back to this same handler.
                    	mLoginEvent.addSubEvent(mGetUserInfoEvent);
                    	
                        ConnectionService.getInstance().addAction(mLoginEvent);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    
                    try {
                    	Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    	e.printStackTrace();
                    }
                    
                }
            }else if(getClassName(msg).compareTo(LoginEvent.class.getName()) == 0){

            	if (msg.what == ConnectionEvent.ERROR)
            	{
            		// A failed login is only logged; no token is stored here.
            		BelleRoLog.e("LoginEvent Connection to server error");

            	}else if (msg.what == ConnectionEvent.SUCCESS){
            		BelleRoLog.e("LoginEvent Connection to server OK");
                	String resp = (String) msg.obj;
                	BelleRoLog.e("login resp:"+resp);
                	try {
						JSONObject result = new JSONObject(resp);
						JSONObject getResult = (JSONObject) result.get("result");
						// The user ID is overwritten only when the server reports a "new account";
						// for an existing account the locally stored ID is kept.
						if(((String)getResult.get("description")).compareTo("new account")==0){
							//handler set userID
							Utility.setUserID(LogoActivity.this, (String) getResult.get("userID"));
						}
						// The token is read from the top level, not from "result"; if "result" or
						// "description" is missing, the exception skips this line and no token is
						// saved.
						Utility.setAuthToken((String)result.get("authToken"));
						
						
					} catch (JSONException e) {
						BelleRoLog.e("error :"+e.toString());
						e.printStackTrace();
					}

            	}
            }else if(getClassName(msg).equals(GetUserInfoEvent.class.getName())){
            	if (msg.what == ConnectionEvent.SUCCESS)
            	{
                	String resp = (String) msg.obj;
                	try {
						JSONObject result = new JSONObject(resp);
						JSONObject user = result.getJSONObject("result").getJSONObject("userData");
						//handler set my profile
						if(user.getString("pic").compareTo("null")!=0)
							UserAccount.getInstance().pic = user.getString("pic");
						if(user.getString("userName").compareTo("null")!=0)
							UserAccount.getInstance().userName = user.getString("userName");
						if(user.getString("age").compareTo("null")!=0)
							UserAccount.getInstance().age = user.getString("age");
						if(user.getString("lineID").compareTo("null")!=0)
							UserAccount.getInstance().LineID = user.getString("lineID");
						if(user.getString("sex").compareTo("null")!=0)
							UserAccount.getInstance().sex = user.getString("sex");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// This still runs when parsing failed, so navigation happens with whatever
					// profile is present. It only happens on SUCCESS; any other user-info result
					// leaves this screen open.
					LogoActivity.this.finish();
					Intent mIntent = new Intent(LogoActivity.this.getApplicationContext(),MainActivity.class);
                	mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	// With a message ID, the reply screen opens directly with the same extras a
                	// notification uses, and mIntent above is not started.
                	if(msgID!=null){
                		BelleRoLog.e("LOGO notify not null");
                		//go to reply activity
                		Intent mNotify = new Intent(LogoActivity.this.getApplicationContext(),ReplyMessageActivity.class);
                		mNotify.putExtra("messageID", msgID);
                		mNotify.putExtra("notify", "notify");
                		LogoActivity.this.startActivity(mNotify);
                	}else{
                		LogoActivity.this.startActivity(mIntent);
                	}
            	}
            }
        }
    };
}
