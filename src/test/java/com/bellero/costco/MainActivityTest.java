/*
 * Checks MainActivity's bottom tabs. For each tab it checks which view fills the main view group,
 * which tab button is disabled and which action buttons show. It also checks that an instance
 * created before or after an older one is destroyed keeps views of its own. Each test calls
 * choosePlace and logIn first, so MainActivity starts with a place set.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bellero.costco.ui.view.MyFavoriteView;
import com.bellero.costco.ui.view.ProfileView;
import com.bellero.costco.ui.view.SearchView;
import com.bellero.costco.ui.view.TimeSpaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInHarness {

	@Test
	public void eachTabShowsItsViewDisablesItsButtonAndShowsItsActions() throws Exception {
		choosePlace(35.0, 139.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();

		// tabs, views and actions are parallel arrays: index k gives a tab button, the view class
		// it shows and its three action visibilities.
		int[] tabs = { R.id.main_bottom_notify, R.id.main_bottom_search, R.id.main_bottom_timespace, R.id.main_bottom_settings };
		Class<?>[] views = { MyFavoriteView.class, SearchView.class, TimeSpaceView.class, ProfileView.class };
		// visibility of post, map and settings per tab
		boolean[][] actions = { { false, false, false }, { false, false, false }, { true, true, false }, { false, false, true } };
		int[] buttons = { R.id.post_message, R.id.map, R.id.profile_setting };
		// Index 2 comes first because the time-space tab is the one shown with no click. It ends
		// on 2 again to check returning to it from settings.
		int[] order = { 2, 0, 1, 3, 2 };	// the default tab, then each tab chosen in turn
		for (int step = 0; step < order.length; step++) {
			int tab = order[step];
			// The first step clicks nothing, so it checks the state that setup leaves.
			if (step > 0)
				main.findViewById(tabs[tab]).performClick();
			ViewGroup group = main.findViewById(R.id.main_view_group);
			// Exactly one child: switching tabs must replace the view, not add a second one.
			assertEquals(1, group.getChildCount());
			assertTrue(views[tab].isInstance(group.getChildAt(0)));
			// The chosen tab's button is the only disabled one; at tab 1 the four buttons read
			// enabled, disabled, enabled, enabled.
			for (int i = 0; i < 4; i++)
				assertEquals(i != tab, main.findViewById(tabs[i]).isEnabled());
			for (int i = 0; i < 3; i++)
				assertEquals(actions[tab][i], main.findViewById(buttons[i]).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void anOldInstanceDestroyedAfterTheNewOneLeavesItsTabShown() throws Exception {
		choosePlace(35.0, 139.0);
		Intent start = logIn();
		// Two instances from one intent, as when the activity is recreated; the older one is
		// destroyed only after the newer one is set up.
		ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class, start).setup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		old.pause().stop().destroy();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_view_group)).getChildCount());
		// isDestroyed is a static flag shared by every instance; destroying the old one must not
		// leave it set while the new one lives.
		assertFalse(MainActivity.isDestroyed);
	}

	@Test
	public void aMainActivityMadeAfterTheFirstIsGoneShowsTabViewsOfItsOwn() throws Exception {
		choosePlace(35.0, 139.0);
		Intent start = logIn();
		int[] tabs = { R.id.main_bottom_search, R.id.main_bottom_settings, R.id.main_bottom_timespace };
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, start).setup();
		// Clicking through the tabs makes the first instance build those tab views before it is
		// destroyed.
		for (int tab : tabs)
			first.get().findViewById(tab).performClick();
		first.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		for (int tab : tabs) {
			main.findViewById(tab).performClick();
			// Each tab's view must be built with the new activity as its context, not carried over
			// from the destroyed one.
			assertSame(main, ((ViewGroup) main.findViewById(R.id.main_view_group)).getChildAt(0).getContext());
		}
	}
}
