/*
 * Robolectric tests for GCMIntentService. deliver() builds an intent with one extra and runs it
 * through the service directly. The tests then read the posted notifications from the
 * NotificationManager shadow and follow a notification's saved intent into MainActivity, which is
 * expected to start ReplyMessageActivity. The last test uses the base class's logIn() and server
 * to check that a delivered registration ID is what the next login sends.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bellero.costco.tool.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends StandInHarness {

	@Test
	public void aPushedMessageNotifiesAndItsTapOpensTheThread() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Neither a push without msgID nor one that is not JSON posts a notification.
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "{\"msg\":\"no id\"}");
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "not json");
		assertEquals(0, shadowOf(notifications).size());

		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "{\"msg\":\"hi there\",\"msgID\":\"7\"}");
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		ShadowNotification shown = shadowOf(notification);
		assertEquals(app.getString(R.string.app_name), shown.getContentTitle());
		assertEquals("hi there", shown.getContentText());
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		// setup() runs the activity through its lifecycle, and the forward to the thread happens
		// during that.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		Intent thread = shadowOf(main).getNextStartedActivity();
		assertEquals(ReplyMessageActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("7", thread.getStringExtra("messageID"));
		assertEquals("notify", thread.getStringExtra("notify"));
	}

	@Test
	public void eachNotificationOpensItsOwnMessage() {
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "{\"msg\":\"first\",\"msgID\":\"7\"}");
		SystemClock.sleep(1000);	// the next push comes a second later
		deliver("com.google.android.c2dm.intent.RECEIVE", "message", "{\"msg\":\"second\",\"msgID\":\"8\"}");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(notifications).size());
		// Each notification's text is matched to its ID, so each pending intent must keep its own
		// extras rather than share the latest ones.
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			assertEquals(shadowOf(notification).getContentText().equals("first") ? "7" : "8",
					shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("messageID"));
	}

	@Test
	public void aDeliveredRegistrationIDIsSentByTheNextLogin() {
		logIn();
		String userID = Utility.getUserID(RuntimeEnvironment.getApplication());
		// Before any registration is delivered, a login sends "test".
		assertEquals("test", server.registerID(userID));
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
		logIn();
		assertEquals("reg-42", server.registerID(userID));
	}

	private static void deliver(String action, String key, String value) {
		Intent intent = new Intent(action).putExtra(key, value);
		// handleIntent runs the service's work synchronously, so its effects can be checked on the
		// next line.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}
}
