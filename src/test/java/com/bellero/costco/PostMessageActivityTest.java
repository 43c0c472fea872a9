/*
 * Checks posting to a place's room. A named user's post from PostMessageActivity reaches the
 * server and, once the result comes back, shows at the top of MainActivity's feed. An empty post
 * is not sent, and a seventh line in the editor is refused. A user without a name gets a toast
 * instead of the post screen. room reads the room at 35.0, 139.0 straight from the server to see
 * what was stored.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostMessageActivityTest extends StandInHarness {

	private JSONObject room() throws Exception {
		// The same coordinates the tests choose, so this reads the room the app posts to.
		return call("/message/GetMsgByLocation/", "gps_lat", "35.0", "gps_lon", "139.0").getJSONObject("result");
	}

	@Test
	public void aNamedUsersPostGoesToTheRoomAndTheFeedShowsIt() throws Exception {
		// Bob posts first, so the feed holds one entry before Ann opens it.
		postAs(otherUser("Bob", "1", "662688000", "bob_line"), 35.0, 139.0, "hello");
		Intent next = logInNamed("Ann");
		choosePlace(35.0, 139.0);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = controller.get();
		ListView list = main.findViewById(R.id.view_timespace_listview);
		// The list wraps its adapter to add header views; the wrapped adapter is used so counts
		// cover only messages.
		ListAdapter feed = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> feed.getCount() == 1);
		controller.pause().resume();	// the user leaves the app and comes back

		main.findViewById(R.id.post_message).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PostMessageActivity.class.getName(), open.getComponent().getClassName());
		PostMessageActivity post = Robolectric.buildActivity(PostMessageActivity.class, open).setup().get();
		EditText edit = post.findViewById(R.id.post_message_edit);
		post.findViewById(R.id.post_message_publich_btn).performClick();	// empty: nothing sent
		// Nothing observable happens when nothing is sent, so the looper runs and the thread
		// sleeps a fixed time before the room is checked for Bob's post alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(300);
		assertEquals(1, room().getJSONArray("messageList").length());

		edit.setText("1\n2\n3\n4\n5\n6");
		edit.append("\n7");	// a seventh line is undone
		// Six lines is the most kept: the text goes back to what it was before the append.
		assertEquals("1\n2\n3\n4\n5\n6", edit.getText().toString());

		edit.setText("hi there");
		post.findViewById(R.id.post_message_publich_btn).performClick();
		// The post screen finishes once the send is done.
		waitFor(() -> post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// The newest message is at index 0 of the server's list.
		assertEquals("hi there", room().getJSONArray("messageList").getJSONObject(0).getString("message"));
		// The result is handed back by hand; MainActivity must reload its feed and put the new
		// post first, above Bob's.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
		waitFor(() -> feed.getCount() == 2);
		assertEquals("hi there", ((TextView) feed.getView(0, null, list).findViewById(R.id.timespace_list_item_message)).getText().toString());
	}

	@Test
	public void aUserWithoutANameIsRefused() throws Exception {
		choosePlace(35.0, 139.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
		// Drains every start already recorded, so the check after the click sees only what the
		// click started.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;	// LogoActivity's start of MainActivity
		main.findViewById(R.id.post_message).performClick();
		// logIn leaves the user without a name, so the click must toast need_write and start
		// nothing.
		assertEquals(main.getString(R.string.need_write), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}
}
