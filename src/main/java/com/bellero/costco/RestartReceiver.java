/*
 * Keeps the app's restart pending until the main screen is gone, then opens the logo screen again.
 * onReceive stores the broadcast's messageID in the msgID field and hands the Context to mHandler,
 * which decides whether to re-arm the alarm or start LogoActivity. The messageID travels forward
 * through each re-armed broadcast, so it reaches LogoActivity however many times the alarm
 * repeats.
 */
package com.bellero.costco;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bellero.costco.tool.BelleRoLog;

/**
 * While MainActivity.isDestroyed is false, each broadcast reschedules this receiver 50 ms later.
 * Once it is true, LogoActivity is launched, and any messageID is passed along with a "notify"
 * marker.
 */
public class RestartReceiver extends BroadcastReceiver{
	/**
	 * Written in onReceive and read later in mHandler, so it links each broadcast to the decision
	 * taken for it.
	 */
	String msgID;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The Context rides in msg.obj, because the handler gets only the Message.
		Message msg = Message.obtain();
		msg.obj = context;
		msgID = intent.getStringExtra("messageID");
		this.mHandler.sendMessage(msg);
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			Context context = (Context)msg.obj;
			
			if (!MainActivity.isDestroyed) {
				// 重新set
				Intent mIntent = new Intent(context, RestartReceiver.class);
				if (msgID != null) {
					BelleRoLog.e("Restart notify not null");
					mIntent.putExtra("messageID", msgID);
					mIntent.putExtra("notify", "notify");
				}
				// With request code 0, every re-arm points at the same broadcast target, this
				// receiver.
				PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0);
				AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// Fires 50 ms after the current wall-clock time; RTC_WAKEUP lets the alarm wake
				// the device to deliver the broadcast.
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50, mPendingIntent);
			}
			else {
				// 重開
				Intent mLogoIntent = new Intent(context, LogoActivity.class);
				if (msgID != null) {
					BelleRoLog.e("Restart notify not null gogogo");
					mLogoIntent.putExtra("messageID", msgID);
					mLogoIntent.putExtra("notify", "notify");
				}
				// The call is made from a receiver's Context, not an Activity, so
				// FLAG_ACTIVITY_NEW_TASK is needed to start the activity.
				mLogoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mLogoIntent);
			}
		}
	};
}
