package com.bellero.costco;

import static org.junit.Assert.assertEquals;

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
		JSONObject ann = otherUser("Ann", "2", "0", "ann_line");
		String msgID = postAs(ann, 25.0, 121.5, "hello");
		call("/message/CommentMessage/", "authToken", otherUser("Bob", "1", "0", "").getString("token"), "content", "hi Ann", "msgID", msgID);
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageWithNotifyActivity.class).putExtra("messageID", msgID);
		ReplyMessageWithNotifyActivity thread = Robolectric.buildActivity(ReplyMessageWithNotifyActivity.class, intent).setup().get();
		waitFor(() -> thread.mListView.getAdapter() != null && thread.mAdapter.getCount() == 2);
		View first = thread.mAdapter.getView(0, null, thread.mListView);
		assertEquals("Ann", ((TextView) first.findViewById(R.id.reply_list_first_item_user_name)).getText().toString());
		assertEquals("hello", ((TextView) first.findViewById(R.id.reply_list_first_item_message)).getText().toString());
		View row = thread.mAdapter.getView(1, null, thread.mListView);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.reply_list_item_user_name)).getText().toString());
		assertEquals("hi Ann", ((TextView) row.findViewById(R.id.reply_list_item_message)).getText().toString());
	}
}
