/*
 * Runs RestartReceiver twice with the same broadcast and flips the static MainActivity.isDestroyed
 * flag between the runs. While the flag is false, the receiver must start nothing and must
 * schedule an alarm whose intent still carries the messageID. Once the flag is true, it must start
 * LogoActivity and pass on both the messageID and notify extras. The flag is set directly, so the
 * two halves only work in this order.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an invalid token the restart reopens LogoActivity once the old MainActivity is gone. */
@RunWith(RobolectricTestRunner.class)
public class RestartReceiverTest {

	@Test
	public void restartWaitsForMainActivityThenReopensLogoWithTheOpenThread() {
		Application app = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent(app, RestartReceiver.class).putExtra("messageID", "7").putExtra("notify", "notify");

		MainActivity.isDestroyed = false;
		new RestartReceiver().onReceive(app, broadcast);
		// Idling the main looper lets anything the receiver posted run before the assertions look
		// at started activities.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is unwrapped to the intent it saved, so a later retry is shown
		// to carry the same messageID "7".
		assertEquals("7", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("messageID"));

		MainActivity.isDestroyed = true;
		// A new receiver instance gets the same broadcast, so the outcome depends only on the
		// flag, not on state kept in the first receiver.
		new RestartReceiver().onReceive(app, broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		Intent logo = shadowOf(app).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), logo.getComponent().getClassName());
		assertEquals("7", logo.getStringExtra("messageID"));
		assertEquals("notify", logo.getStringExtra("notify"));
	}
}
