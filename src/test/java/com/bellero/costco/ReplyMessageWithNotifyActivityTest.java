/*
 * Checks ReplyMessageWithNotifyActivity, which is opened with only a messageID extra and loads the
 * post and its comments itself. A thread that exists shows Ann's post and then Bob's comment. An
 * unknown ID gives an empty post whose picture opens nothing. A load against a host that does not
 * answer can be retried with a pull once api.host points back at the server.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReplyMessageWithNotifyActivityTest extends StandInHarness {

	@Test
	public void threadIsFetchedByMessageIDAndShowsThePostAndItsComments() throws Exception {
		// Ann has a LINE ID and Bob none; Bob comments through the API with his token.
		JSONObject ann = otherUser("Ann", "2", "0", "ann_line");
		String msgID = postAs(ann, 25.0, 121.5, "hello");
		call("/message/CommentMessage/", "authToken", otherUser("Bob", "1", "0", "").getString("token"), "content", "hi Ann", "msgID", msgID);
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageWithNotifyActivity.class).putExtra("messageID", msgID);
		ReplyMessageWithNotifyActivity thread = Robolectric.buildActivity(ReplyMessageWithNotifyActivity.class, intent).setup().get();
		// The adapter may be unset at first, so the wait checks it before counting two rows, the
		// post and then the comment.
		waitFor(() -> thread.mListView.getAdapter() != null && thread.mAdapter.getCount() == 2);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("Ann", ((TextView) first.findViewById(R.id.reply_list_first_item_user_name)).getText().toString());
		assertEquals("hello", ((TextView) first.findViewById(R.id.reply_list_first_item_message)).getText().toString());
		View row = thread.mAdapter.getView(1, null, thread.mListView);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.reply_list_item_user_name)).getText().toString());
		assertEquals("hi Ann", ((TextView) row.findViewById(R.id.reply_list_item_message)).getText().toString());
	}

	@Test
	public void aThreadTheServerCannotFindShowsAnEmptyPost() {
		// The server has no post 999; the screen still shows a first row with an empty author
		// name.
		ReplyMessageWithNotifyActivity thread = open("999");
		waitFor(() -> thread.mListView.getAdapter() != null);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("", ((TextView) first.findViewById(R.id.reply_list_first_item_user_name)).getText().toString());
		// With no author, a click on the picture must start no activity.
		first.findViewById(R.id.reply_list_first_item_pic).performClick();
		assertEquals(null, shadowOf(thread).getNextStartedActivity());
	}

	@Test
	public void aFailedLoadLeavesAListThatAPullLoadsAgain() throws Exception {
		String msgID = postAs(otherUser("Ann", "2", "0", "ann_line"), 25.0, 121.5, "hello");
		System.setProperty("api.host", "http://127.0.0.1:1");	// nothing answers there
		ReplyMessageWithNotifyActivity thread = open(msgID);
		// The failed load must still set an adapter, so the list can be pulled.
		waitFor(() -> thread.mListView.getAdapter() != null);
		System.setProperty("api.host", "http://127.0.0.1:" + server.getPort());
		// onRefresh runs the pull's reload directly, with no touch events; the post's text in row
		// 0 shows the reload worked.
		thread.mListView.onRefresh();
		waitFor(() -> "hello".equals(((TextView) thread.mAdapter.getView(0, null, thread.mListView).findViewById(R.id.reply_list_first_item_message)).getText().toString()));
	}

	private static ReplyMessageWithNotifyActivity open(String msgID) {
		// Only messageID is passed, with no notify extra; the ID alone selects the thread.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageWithNotifyActivity.class).putExtra("messageID", msgID);
		return Robolectric.buildActivity(ReplyMessageWithNotifyActivity.class, intent).setup().get();
	}
}
