package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellero.costco.event.SearchUserEvent;
import com.bellero.costco.ui.view.RefreshMoreListView;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest extends StandInHarness {

	@After
	public void restorePageSize() {
		// USER_AMOUNT is static, so the lowered page size would otherwise carry into later tests
		// in the same JVM; 20 is put back.
		SearchUserEvent.USER_AMOUNT = 20;
	}

	@Test
	public void sendsTheConditionsListsTheMatchesPagesOnAndRefreshes() throws Exception {
		SearchUserEvent.USER_AMOUNT = 2;
		choosePlace(25.03, 121.56);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
		// The birth time in seconds is 25 Julian years ago: 25 × 31557600 s, which is 365.25 days
		// of 86400 s each.
		String age25 = String.valueOf(System.currentTimeMillis() / 1000 - 25 * 31557600L);
		JSONObject annie = otherUser("Annie", "2", age25, "ann_1");
		Thread.sleep(1100);	// the "more" cursor keeps users who logged in strictly before the last one listed
		// Anna, Ann and Annie match every condition; the four users after them each differ in
		// exactly one field.
		otherUser("Anna", "2", age25, "ann_2");
		otherUser("Ann", "2", age25, "ann_3");
		otherUser("Ann M", "1", age25, "ann_4");	// other sex
		otherUser("Ann O", "2", String.valueOf(System.currentTimeMillis() / 1000 - 45 * 31557600L), "ann_5");	// other age
		otherUser("Bea", "2", age25, "ann_6");	// other name
		otherUser("Ann L", "2", age25, "bea");	// other LINE ID

		main.findViewById(R.id.main_bottom_search).performClick();
		// The sex, age range, name and LINE ID conditions are all set before the search starts, as
		// a user would set them.
		main.findViewById(R.id.sex1).performClick();
		((Spinner) main.findViewById(R.id.search_spinner)).setSelection(1);	// 20-30
		((EditText) main.findViewById(R.id.search_username)).setText("Ann");
		((EditText) main.findViewById(R.id.search_lineID)).setText("ann");
		main.findViewById(R.id.search_start).performClick();	// pic_0, checked at first: only users with a picture
		ListView withPicture = search(main);
		waitFor(() -> footer(withPicture).equals("No more"));
		// None of the matches has a picture, so the picture-only search ends at once with zero
		// rows and "No more".
		assertEquals(0, rows(withPicture).getCount());

		main.findViewById(R.id.pic_1).performClick();
		main.findViewById(R.id.search_start).performClick();
		ListView list = search(main);
		// Three matches against a page size of 2 give a full first page, so the footer offers
		// "More".
		waitFor(() -> footer(list).equals("More") && rows(list).getCount() == 2);
		assertEquals(Set.of("Ann", "Anna"), names(list));
		// The last position of the outer adapter is the footer; clicking it asks for the next
		// page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> footer(list).equals("No more"));
		assertEquals(Set.of("Ann", "Anna", "Annie"), names(list));

		// Row 2 is the one the "more" page appended, which is Annie, so the started profile must
		// carry her userID.
		rows(list).getView(2, null, list).performClick();
		Intent profile = shadowOf((SearchResultActivity) list.getContext()).getNextStartedActivity();
		assertEquals(WatchProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(annie.getString("userID"), profile.getStringExtra("userID"));

		((RefreshMoreListView) list).onRefresh();
		// Refreshing reloads from the first page, so the list drops back to two rows with "More".
		waitFor(() -> footer(list).equals("More") && rows(list).getCount() == 2);
	}

	/**
	 * Takes the search intent MainActivity just started and builds the result screen from it.
	 */
	private static ListView search(MainActivity main) {
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SearchResultActivity.class, started).setup().get().findViewById(R.id.search_result_listview);
	}

	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * The footer is the outer adapter's last item; its bottom_tips_text tells whether more pages
	 * remain.
	 */
	private static String footer(ListView list) {
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((TextView) more.findViewById(R.id.bottom_tips_text)).getText().toString();
	}

	/**
	 * A TreeSet makes the check independent of row order, and it would collapse duplicate names.
	 */
	private static Set<String> names(ListView list) {
		Set<String> names = new TreeSet<String>();
		for (int i = 0; i < rows(list).getCount(); i++)
			names.add(((TextView) rows(list).getView(i, null, list).findViewById(R.id.myfavorite_list_item_user_name)).getText().toString());
		return names;
	}
}
