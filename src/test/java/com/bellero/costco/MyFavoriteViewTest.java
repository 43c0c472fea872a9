/*
 * Checks the favourites tab of MainActivity. A user added as a favourite on the server shows up as
 * a row. Clicking the row starts the profile for a result, with that user's ID as an extra.
 * Removing the favourite there and passing the result back empties the list. A second test
 * rebuilds MainActivity after destroying a first instance and checks that the row click is
 * recorded on the new one.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellero.costco.tool.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFavoriteViewTest extends StandInHarness {

	@Test
	public void listsTheFavouritesOpensTheProfileAndRefreshesWhenItChanged() throws Exception {
		choosePlace(25.03, 121.56);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
		// Ann is made a favourite through the API, not the UI, so the tab must load her from the
		// server.
		JSONObject ann = otherUser("Ann", "2", "946728000", "ann_line");
		call("/Favorite/AddFavorite/", "authToken", Utility.getAuthToken(), "targetUserID", ann.getString("userID"));

		main.findViewById(R.id.main_bottom_notify).performClick();
		ListView list = main.findViewById(R.id.view_myfavorite);
		// The list fills some time after the tab click, so its count is awaited.
		waitFor(() -> list.getAdapter().getCount() == 1);
		// getView with no recycled view builds a fresh row for the first entry.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", ((TextView) row.findViewById(R.id.myfavorite_list_item_user_name)).getText().toString());
		row.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		// The row must start the profile for a result; the request code and the userID extra are
		// what the later receiveResult and the profile use.
		assertEquals(16384, opened.requestCode);
		assertEquals(ann.getString("userID"), opened.intent.getStringExtra("userID"));

		// on the profile the user takes Ann off the favourites and goes back
		WatchProfileActivity profile = Robolectric.buildActivity(WatchProfileActivity.class, opened.intent).setup().get();
		View fav = profile.findViewById(R.id.add_fav);
		// The favourite button is clicked only once it shows, after the profile has loaded.
		waitFor(() -> fav.getVisibility() == View.VISIBLE);
		fav.performClick();
		waitFor(() -> "Removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
		profile.findViewById(R.id.back_btn).performClick();
		// No activity manager runs here, so the profile's result is handed back by hand; the list
		// must then reload and drop Ann.
		shadowOf(main).receiveResult(opened.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void aRowOpensTheProfileFromTheMainActivityShowingTheList() throws Exception {
		choosePlace(25.03, 121.56);
		Intent start = logIn();
		call("/Favorite/AddFavorite/", "authToken", Utility.getAuthToken(), "targetUserID", otherUser("Ann", "2", "null", "null").getString("userID"));
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, start).setup();
		first.get().findViewById(R.id.main_bottom_notify).performClick();
		first.pause().stop().destroy();	// e.g. the screen turns

		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		// The tab is chosen again in the new instance, whose list must load Ann by itself.
		main.findViewById(R.id.main_bottom_notify).performClick();
		ListView list = main.findViewById(R.id.view_myfavorite);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		// Checked on main, so the start must be recorded against the new instance, not the
		// destroyed one.
		assertEquals(16384, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// Robolectric keeps one list of started activities; the transition shows which activity started it
		assertEquals(R.anim.push_left_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
	}
}
