/*
 * A Handler base that reads the event class name the request events store under "class" in their
 * Message data, keeping the last bundle and name in public fields.
 */
package com.bellero.costco.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventHandler extends Handler{
	public String msgClassName = "";
	public Bundle mBundle;
	
	public String getClassName(Message msg){
		mBundle = msg.getData();
		if(mBundle != null){
			msgClassName = mBundle.getString("class");
			return msgClassName;
		}	
		return " ";
	}
}
