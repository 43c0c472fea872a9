/*
 * Checks the comment thread screen, opened two ways. A feed row opens it with the author's details
 * as extras; a notification opens it with only a messageID. annPostsBobComments sets up a post by
 * Ann with one comment by Bob and keeps msgID. comment and comments use msgID to add to and count
 * that thread on the server. The tests read the activity's mAdapter, mListView, mEditText and
 * mPostButton directly, and wait for the adapter to fill because loading finishes after setup.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplyMessageActivityTest extends StandInHarness {
	/**
	 * Ann's account as returned by otherUser, holding at least her userID and token.
	 */
	JSONObject ann;
	/**
	 * ID of the thread under test; comment and comments act on whatever it holds at the call, so a
	 * test may switch it.
	 */
	String msgID;

	/** Ann (LINE ID ann_line) posts, Bob (no LINE ID) comments on it. */
	private void annPostsBobComments() throws Exception {
		ann = otherUser("Ann", "2", "0", "ann_line");
		msgID = postAs(ann, 25.0, 121.5, "hello");
		comment(otherUser("Bob", "1", "0", ""), "hi Ann");
	}

	private void comment(JSONObject user, String text) throws Exception {
		call("/message/CommentMessage/", "authToken", user.getString("token"), "content", text, "msgID", msgID);
	}

	/**
	 * Counts comments on the server, not in the list, so a send is checked apart from what the
	 * screen shows.
	 */
	private int comments() throws Exception {
		return call("/message/GetCommentByMsgID/", "msgID", msgID).getJSONObject("result").getJSONArray("commentList").length();
	}

	/** The thread as a feed row opens it. */
	private ReplyMessageActivity openFromRow() throws Exception {
		// Ann's current data from the server supplies the author extras, key for key.
		JSONObject a = call("/account/GetUserInfo/", "userID", ann.getString("userID")).getJSONObject("result").getJSONObject("userData");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageActivity.class);
		for (String k : new String[] { "userID", "userName", "lineID", "age", "sex", "pic" })
			intent.putExtra(k, a.getString(k));
		// timestamp is the current time in whole seconds as a string: 5,999 ms would give "5".
		intent.putExtra("message", "hello").putExtra("messageID", msgID).putExtra("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		return Robolectric.buildActivity(ReplyMessageActivity.class, intent).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the looper, gives other threads real time, then runs whatever they posted; used where
	 * nothing observable changes to wait for.
	 */
	private static void pause() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedRowThreadShowsPostAndCommentsAndTakesACommentOnlyFromANamedUser() throws Exception {
		annPostsBobComments();
		logIn();
		ReplyMessageActivity thread = openFromRow();
		// Two rows: Ann's post first, then Bob's comment.
		waitFor(() -> thread.mAdapter.getCount() == 2);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("Ann", text(first, R.id.reply_list_first_item_user_name));
		assertEquals("hello", text(first, R.id.reply_list_first_item_message));
		View row = thread.mAdapter.getView(1, null, thread.mListView);
		assertEquals("Bob", text(row, R.id.reply_list_item_user_name));
		assertEquals("hi Ann", text(row, R.id.reply_list_item_message));

		thread.mEditText.setText("me too");
		thread.mPostButton.performClick();
		// logIn gave the user no name, so this send is refused with need_write and nothing reaches
		// the server.
		assertEquals(thread.getString(R.string.need_write), ShadowToast.getTextOfLatestToast());
		logInNamed("Cat");
		// Now named, the user tries an empty text; the count staying at 1 shows that empty
		// comments are not sent.
		thread.mEditText.setText("");
		thread.mPostButton.performClick();
		pause();
		assertEquals(1, comments());

		thread.mEditText.setText("me too");
		thread.mPostButton.performClick();
		// The list grows to three rows once the comment is sent. After that the server holds two
		// comments, the toast reads send_done and the edit box is empty.
		waitFor(() -> thread.mAdapter.getCount() == 3);
		assertEquals(2, comments());
		assertEquals(thread.getString(R.string.send_done), ShadowToast.getTextOfLatestToast());
		assertEquals("", thread.mEditText.getText().toString());
		assertEquals("me too", text(thread.mAdapter.getView(2, null, thread.mListView), R.id.reply_list_item_message));
	}

	@Test
	public void aThreadOpenedOverAnotherLeavesTheFirstCommentingOnItsOwnMessage() throws Exception {
		annPostsBobComments();
		logInNamed("Cat");
		ReplyMessageActivity first = openFromRow();
		waitFor(() -> first.mAdapter.getCount() == 2);
		// A second thread, for a new post by Ann, is opened on top, and msgID is then set back so
		// comments counts the first thread. The first screen's send must still go to its own
		// message.
		String firstID = msgID;
		msgID = postAs(ann, 25.0, 121.5, "again");
		openFromRow();
		msgID = firstID;
		first.mEditText.setText("me too");
		first.mPostButton.performClick();
		// The wait ends when the post button is enabled again.
		waitFor(() -> first.mPostButton.isEnabled());
		assertEquals(2, comments());
		waitFor(() -> first.mAdapter.getCount() == 3);
	}

	@Test
	public void pullingTheListReloadsCommentsAddedMeanwhile() throws Exception {
		annPostsBobComments();
		logIn();
		ReplyMessageActivity thread = openFromRow();
		waitFor(() -> thread.mAdapter.getCount() == 2);
		// Ann comments after the thread has loaded, so only a reload can show her comment.
		comment(ann, "thanks");
		ListView list = thread.mListView;
		// Row 0 of the list's own adapter is the pull header, whose tips text shows the pull
		// state.
		TextView tips = list.getAdapter().getView(0, null, list).findViewById(R.id.head_tipsTextView);
		long t = SystemClock.uptimeMillis();
		// The touch goes down near the top and moves 595 pixels down in two steps; at that
		// distance the header must show up_to_refresh before the finger lifts.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		assertEquals(thread.getString(R.string.up_to_refresh), tips.getText().toString());
		// Lifting the finger starts the reload, which must add Ann's comment as the third row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
		waitFor(() -> thread.mAdapter.getCount() == 3);
		assertEquals("thanks", text(thread.mAdapter.getView(2, null, list), R.id.reply_list_item_message));
	}

	@Test
	public void notifyThreadIsFetchedByMessageID() throws Exception {
		annPostsBobComments();
		logIn();
		// With notify set and only messageID given, the screen must fetch the post and its author
		// by itself.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageActivity.class)
				.putExtra("messageID", msgID).putExtra("notify", "notify");
		ReplyMessageActivity thread = Robolectric.buildActivity(ReplyMessageActivity.class, intent).setup().get();
		// The adapter is not set at once, so the wait checks that it exists before counting.
		waitFor(() -> thread.mListView.getAdapter() != null && thread.mAdapter.getCount() == 2);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("Ann", text(first, R.id.reply_list_first_item_user_name));
		assertEquals("hello", text(first, R.id.reply_list_first_item_message));
		assertEquals("hi Ann", text(thread.mAdapter.getView(1, null, thread.mListView), R.id.reply_list_item_message));
	}

	/** The thread as a notification opens it: by its messageID alone. */
	private static ReplyMessageActivity openByID(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageActivity.class)
				.putExtra("messageID", id).putExtra("notify", "notify");
		return Robolectric.buildActivity(ReplyMessageActivity.class, intent).setup().get();
	}

	@Test
	public void aNotifyThreadTheServerCannotFindShowsAnEmptyPost() {
		// The server has no post 999; the screen still builds a first row, with an empty author
		// name.
		ReplyMessageActivity thread = openByID("999");
		waitFor(() -> thread.mListView.getAdapter() != null);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("", text(first, R.id.reply_list_first_item_user_name));
		// With no author, a click on the picture must start nothing.
		first.findViewById(R.id.reply_list_first_item_pic).performClick();
		assertEquals(null, shadowOf(thread).getNextStartedActivity());
	}

	@Test
	public void aFailedNotifyLoadLeavesAListThatAPullLoadsAgain() throws Exception {
		annPostsBobComments();
		System.setProperty("api.host", "http://127.0.0.1:1");	// nothing answers there
		// The load at create fails; the wait is only for the adapter to be set despite that.
		ReplyMessageActivity thread = openByID(msgID);
		waitFor(() -> thread.mListView.getAdapter() != null);
		// With the host restored, onRefresh must load the post and Bob's comment.
		System.setProperty("api.host", "http://127.0.0.1:" + server.getPort());
		thread.mListView.onRefresh();
		waitFor(() -> thread.mAdapter.getCount() == 2);
	}

	@Test
	public void startFromANotificationLogsInAndOpensTheThread() throws Exception {
		annPostsBobComments();
		// Sent to LogoActivity, as a notification would be, with no logIn first. After logging in,
		// the splash must finish and pass messageID and notify on to ReplyMessageActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogoActivity.class)
				.putExtra("messageID", msgID).putExtra("notify", "notify");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
		waitFor(() -> logo.isFinishing());
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(ReplyMessageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(msgID, next.getStringExtra("messageID"));
		assertEquals("notify", next.getStringExtra("notify"));
	}

	@Test
	public void lineIconCopiesTheAuthorsLineIDAndThePictureOpensTheProfile() throws Exception {
		annPostsBobComments();
		logIn();
		ReplyMessageActivity thread = openFromRow();
		waitFor(() -> thread.mAdapter.getCount() == 2);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		// Ann has a LINE ID, so the line icon shows on the post; clicking it copies ann_line to
		// the clipboard and shows the copy_message dialog.
		View line = first.findViewById(R.id.reply_list_first_item_line);
		assertEquals(View.VISIBLE, line.getVisibility());
		line.performClick();
		ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ann_line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(thread.getString(R.string.copy_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		View row = thread.mAdapter.getView(1, null, thread.mListView);
		// Bob's LINE ID is empty, so his row hides its LINE view entirely.
		assertEquals(View.GONE, row.findViewById(R.id.reply_list_item_time_lineID).getVisibility());

		// The author's picture opens WatchProfileActivity with her details as extras.
		first.findViewById(R.id.reply_list_first_item_pic).performClick();
		Intent profile = shadowOf(thread).getNextStartedActivity();
		assertEquals(WatchProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.getString("userID"), profile.getStringExtra("userID"));
		assertEquals("Ann", profile.getStringExtra("userName"));
		assertEquals("ann_line", profile.getStringExtra("lineID"));
		assertEquals("2", profile.getStringExtra("sex"));
	}
}
