/*
 * Tests WatchProfileActivity. It shows a user's details and the user's last five messages, and a
 * message row opens the thread with the author's extras. The favourite button adds and removes the
 * user on the server with a toast each way. The activity returns RESULT_OK only if the favourite
 * was toggled. When a favourite request fails, the button falls back to the state that holds.
 * ProfileView given only a userID fetches the details itself. open always passes Bob's extras,
 * whatever userID it is given.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellero.costco.tool.Utility;
import com.bellero.costco.ui.view.ProfileView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchProfileActivityTest extends StandInHarness {

	@Test
	public void showsTheUserAndLastFiveMessagesTogglesTheFavouriteAndTellsTheCaller() throws Exception {
		logIn();
		JSONObject bob = otherUser("Bob", "1", "946728000", "bob_line");	// born 2000-01-01 12:00 UTC
		String last = null;
		// Six messages are posted while only five are listed, so the oldest must drop out and "hi
		// 6" leads.
		for (int i = 1; i <= 6; i++)
			last = postAs(bob, 25.03, 121.56, "hi " + i);
		WatchProfileActivity profile = open(bob.getString("userID"));
		ListView list = profile.findViewById(R.id.watch_profile_messageList);
		View fav = profile.findViewById(R.id.add_fav);
		// Both conditions are awaited, since the message list and the favourite state load
		// separately.
		waitFor(() -> list.getAdapter().getCount() == 5 && fav.getVisibility() == View.VISIBLE);
		// The birthday text has two spaces before the sex, as the view builds it.
		assertEquals("Bob 2000/1/1  Male bob_line", text(profile, R.id.watch_profile_userName) + " " + text(profile, R.id.watch_profile_birthday)
				+ " " + text(profile, R.id.watch_profile_sex) + " " + text(profile, R.id.watch_profile_lineID));

		// Row 0 is the newest message.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("hi 6", ((TextView) row.findViewById(R.id.profile_list_item_message)).getText().toString());
		row.performClick();
		Intent thread = shadowOf(profile).getNextStartedActivity();
		assertEquals(ReplyMessageActivity.class.getName(), thread.getComponent().getClassName());
		// no picture travels as "null", as the server sends it: the thread hands it on to the author's profile
		assertEquals(last + " hi 6 " + bob.getString("userID") + " Bob bob_line null", thread.getStringExtra("messageID") + " "
				+ thread.getStringExtra("message") + " " + thread.getStringExtra("userID") + " " + thread.getStringExtra("userName")
				+ " " + thread.getStringExtra("lineID") + " " + thread.getStringExtra("pic"));

		// The first tap adds Bob, and the server's list then holds exactly him.
		fav.performClick();
		waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray favourites = favourites();
		assertEquals(1, favourites.length());
		assertEquals(bob.getString("userID"), favourites.getJSONObject(0).getJSONObject("targetUserData").getString("userID"));
		// A second tap removes him again, leaving the server's list empty.
		fav.performClick();
		waitFor(() -> "Removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, favourites().length());
		// Even though the two taps cancel out, toggling at all makes back return RESULT_OK.
		profile.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

		WatchProfileActivity unchanged = open(bob.getString("userID"));
		waitFor(() -> unchanged.findViewById(R.id.add_fav).getVisibility() == View.VISIBLE);
		unchanged.findViewById(R.id.back_btn).performClick();
		// A profile left without any toggle returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());
	}

	@Test
	public void aFavouriteTapThatFailsShowsTheStateThatHolds() throws Exception {
		logIn();
		// Age "0" and an empty LINE ID are enough here; only the favourite button is checked.
		WatchProfileActivity profile = open(otherUser("Bob", "1", "0", "").getString("userID"));
		View fav = profile.findViewById(R.id.add_fav);
		waitFor(() -> fav.getVisibility() == View.VISIBLE);
		System.setProperty("api.host", "http://127.0.0.1:1");	// nothing answers there
		fav.performClick();
		// The icon changes at once to the added state, before any answer arrives.
		assertEquals(R.drawable.btn_fav_1, shadowOf(fav.getBackground()).getCreatedFromResId());
		// After the request fails, the icon returns to the not-added state.
		waitFor(() -> shadowOf(fav.getBackground()).getCreatedFromResId() == R.drawable.btn_add_fav_normal);
	}

	@Test
	public void aProfileGivenOnlyTheUserIDShowsTheUsersInfo() throws Exception {
		logIn();
		JSONObject bob = otherUser("Bob", "1", "946728000", "bob_line");
		// A plain Activity hosts the ProfileView singleton; the harness nulls that singleton
		// before each test, so it is built fresh for this activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(ProfileView.getInstance(activity));
		// Only the userID is given, so the name, birthday, sex and LINE ID must come from the
		// server.
		ProfileView.getInstance(activity).setUserProfile(bob.getString("userID"));
		waitFor(() -> text(activity, R.id.watch_profile_userName).equals("Bob"));
		assertEquals("2000/1/1  Male bob_line", text(activity, R.id.watch_profile_birthday) + " " + text(activity, R.id.watch_profile_sex) + " "
				+ text(activity, R.id.watch_profile_lineID));
	}

	/** Bob's profile, with the extras the app's rows pass. */
	private static WatchProfileActivity open(String userID) {
		// The pic extra is the string "null", as the rows pass it when a user has no picture.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchProfileActivity.class).putExtra("userID", userID)
				.putExtra("userName", "Bob").putExtra("sex", "1").putExtra("age", "946728000").putExtra("lineID", "bob_line").putExtra("pic", "null");
		return Robolectric.buildActivity(WatchProfileActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private JSONArray favourites() throws Exception {
		// Reads the logged-in user's favourites from the server, using the token the app stored.
		return call("/Favorite/GetFavoriteList/", "authToken", Utility.getAuthToken()).getJSONObject("result").getJSONArray("favoriteList");
	}
}
