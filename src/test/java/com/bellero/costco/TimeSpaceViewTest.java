/*
 * Tests the feed tab of MainActivity. Messages posted at (35, 139) show newest first, with a reply
 * count only when a message has comments. Tapping a row opens its thread, and tapping the picture
 * opens the author's profile, each with the server's values. A pull-down shows a new message, and
 * "more" pages on until a short page. openFeed fills the main and list fields that the assertions
 * use.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.bellero.costco.ui.view.TimeSpaceView;

@RunWith(RobolectricTestRunner.class)
public class TimeSpaceViewTest extends StandInHarness {
	MainActivity main;
	ListView list;

	/** Logs in at the place and opens MainActivity on its default tab, the feed. */
	private ListAdapter openFeed() {
		Intent next = logIn();
		// The place is stored after logIn but before MainActivity is built, so the feed loads this
		// room at start.
		choosePlace(35.0, 139.0);
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		list = main.findViewById(R.id.view_timespace_listview);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void feedShowsTheRoomsMessagesNewestFirstAndOpensThreadAndProfile() throws Exception {
		// The age values are epoch seconds, sent as strings, exactly as UpdateUserInfo stores
		// them.
		JSONObject ann = otherUser("Ann", "2", "631152000", "ann_line"), bob = otherUser("Bob", "1", "662688000", "bob_line");
		postAs(ann, 35.0, 139.0, "first");
		String second = postAs(bob, 35.0, 139.0, "second");
		// Posted at another position, so it must not appear; this is why the feed count is 2.
		postAs(bob, 40.0, 140.0, "far away");
		// One comment on Bob's message gives it a reply count of 1.
		call("/message/CommentMessage/", "authToken", ann.getString("token"), "content", "hi", "msgID", second);
		ListAdapter feed = openFeed();
		waitFor(() -> feed.getCount() == 2);

		View top = feed.getView(0, null, list), next = feed.getView(1, null, list);
		assertEquals("Bob second 1", text(top, R.id.timespace_list_item_user_name) + " " + text(top, R.id.timespace_list_item_message)
				+ " " + text(top, R.id.timespace_list_item_reply_count));
		assertEquals(View.VISIBLE, top.findViewById(R.id.timespace_list_item_reply_count).getVisibility());
		// The message is only moments old, so its age is shown in seconds.
		assertTrue(text(top, R.id.timespace_list_item_time_ago).endsWith(" s ago"));
		assertEquals("Ann first", text(next, R.id.timespace_list_item_user_name) + " " + text(next, R.id.timespace_list_item_message));
		// A message without comments hides its reply count entirely.
		assertEquals(View.GONE, next.findViewById(R.id.timespace_list_item_reply_count).getVisibility());

		top.performClick();
		Intent thread = shadowOf(main).getNextStartedActivity();
		assertEquals(ReplyMessageActivity.class.getName(), thread.getComponent().getClassName());
		// The exact creTime is read from the server, since the thread intent must pass it on
		// unchanged.
		String timestamp = call("/message/GetMsgByMsgID/", "msgID", second).getJSONObject("result").getJSONObject("messageData").getString("creTime");
		// No picture was set, so the pic extra is the string "null".
		assertEquals(bob.getString("userID") + " Bob second " + second + " " + timestamp + " bob_line 662688000 1 null",
				extras(thread, "userID", "userName", "message", "messageID", "timestamp", "lineID", "age", "sex", "pic"));
		next.findViewById(R.id.timespace_list_item_pic).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(WatchProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.getString("userID") + " Ann 2 ann_line 631152000 null", extras(profile, "userID", "userName", "sex", "lineID", "age", "pic"));

		// a new message shows after pulling the list down
		postAs(ann, 35.0, 139.0, "third");
		// A DOWN at y 0, a MOVE to 300 and an UP at 300 make a 300-pixel pull-down on the list,
		// which asks for a refresh.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			list.onTouchEvent(MotionEvent.obtain(0, 0, move[0], 0, move[1], 0));
		waitFor(() -> feed.getCount() == 3);
		assertEquals("third", text(feed.getView(0, null, list), R.id.timespace_list_item_message));
	}

	/**
	 * Joins the extras with single spaces; a missing extra also appends as "null".
	 */
	private static String extras(Intent intent, String... keys) {
		StringBuilder all = new StringBuilder();
		for (String key : keys)
			all.append(all.length() > 0 ? " " : "").append(intent.getStringExtra(key));
		return all.toString();
	}

	@Test
	public void moreAppendsTheNextPageUntilAShortPage() throws Exception {
		JSONObject ann = otherUser("Ann", "2", "631152000", "ann_line");
		// MESSAGE_AMOUNT + 1 messages are posted, so the first page is full and exactly one is
		// left over.
		for (int i = 0; i <= TimeSpaceView.MESSAGE_AMOUNT; i++)
			postAs(ann, 35.0, 139.0, "m" + i);
		ListAdapter feed = openFeed();
		waitFor(() -> feed.getCount() == TimeSpaceView.MESSAGE_AMOUNT);
		// The footer is the outer adapter's last item and starts by offering "more".
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(main.getString(R.string.more), ((TextView) more.findViewById(R.id.bottom_tips_text)).getText().toString());

		more.performClick();
		waitFor(() -> feed.getCount() == TimeSpaceView.MESSAGE_AMOUNT + 1);
		// m0 is the oldest message, so it is the one the second page appends at the end.
		assertEquals("m0", text(feed.getView(TimeSpaceView.MESSAGE_AMOUNT, null, list), R.id.timespace_list_item_message));
		// The second page was short, so the same footer now says no_more.
		assertEquals(main.getString(R.string.no_more), ((TextView) more.findViewById(R.id.bottom_tips_text)).getText().toString());
	}
}
