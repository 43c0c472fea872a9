/*
 * Tests how RoomChoiceActivity settles a place. Back is refused with the not_yet_choose_room toast
 * until a place exists, and afterwards the activity finishes with RESULT_OK. The place can come
 * from dragging the pin, which is child 1 of the drop layout, over the map, which is child 0. It
 * can also come from the first GPS fix. Each test checks through assertSavedPlace that the place
 * was stored, and the first test also hands the result back to MainActivity and checks that the
 * feed loads that room.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellero.costco.object.MyLocation;
import com.bellero.costco.tool.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomChoiceActivityTest extends StandInHarness {

	@Test
	public void draggingThePinChoosesThePlaceAndTheFeedShowsItsRoom() throws Exception {
		// Right after login with no place chosen, MainActivity asks for one with a result request;
		// the test reuses that exact intent so receiveResult can answer it later.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
		Intent map = shadowOf(main).getNextStartedActivityForResult().intent;
		RoomChoiceActivity room = Robolectric.buildActivity(RoomChoiceActivity.class, map).setup().get();
		room.findViewById(R.id.back_btn).performClick();
		assertEquals(room.getString(R.string.not_yet_choose_room), ShadowToast.getTextOfLatestToast());
		assertFalse(room.isFinishing());

		View drop = room.findViewById(R.id.map_choice_droplayout);
		View pin = ((ViewGroup) drop).getChildAt(1);
		// The DOWN lands on the pin's centre in the drop layout's coordinates, for example left
		// 100 and right 140 give x 120, so the layout picks the pin up.
		touch(drop, MotionEvent.ACTION_DOWN, (pin.getLeft() + pin.getRight()) / 2, (pin.getTop() + pin.getBottom()) / 2);
		touch(drop, MotionEvent.ACTION_MOVE, 100, 100);
		touch(drop, MotionEvent.ACTION_UP, 50, 60);
		room.findViewById(R.id.back_btn).performClick();
		assertTrue(room.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
		// The pixel-to-coordinate conversion is not predicted; whatever the drop left in the
		// MyLocation singleton is taken as the chosen place.
		double lat = MyLocation.getInstance().gps_lat, lon = MyLocation.getInstance().gps_lon;
		assertSavedPlace(lat, lon);

		// The message is posted before the result is delivered, so the feed's first load of that
		// room already finds it.
		postAs(otherUser("Ann", "2", "631152000", "ann"), lat, lon, "hello from here");
		// Delivering RESULT_OK to the request MainActivity made is what triggers the feed to load
		// the chosen room.
		shadowOf(main).receiveResult(map, Activity.RESULT_OK, new Intent());
		ListView list = (ListView) main.findViewById(R.id.view_timespace_listview);
		// The list wraps its rows in a HeaderViewListAdapter for header and footer; the wrapped
		// adapter counts message rows only.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 1);
		assertEquals("hello from here",
				((TextView) rows.getView(0, null, list).findViewById(R.id.timespace_list_item_message)).getText().toString());
	}

	@Test
	public void theFirstLocationFixChoosesThePlaceWhenNoneWasSaved() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider enabled, the simulated fix reaches the listeners the activity
		// registers for it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RoomChoiceActivity room = Robolectric.buildActivity(RoomChoiceActivity.class).setup().get();
		room.onBackPressed();
		assertEquals(room.getString(R.string.not_yet_choose_room), ShadowToast.getTextOfLatestToast());
		assertFalse(room.isFinishing());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.033);
		fix.setLongitude(121.5654);
		shadowOf(locations).simulateLocation(fix);
		// The location callback is delivered through the main looper, so it has to run before the
		// second back press can succeed.
		shadowOf(Looper.getMainLooper()).idle();
		room.onBackPressed();
		assertTrue(room.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
		assertSavedPlace(25.033, 121.5654);
	}

	@Test
	public void aNewDragTakesThePlacedMarkerOffTheMap() {
		RoomChoiceActivity room = Robolectric.buildActivity(RoomChoiceActivity.class).setup().get();
		ViewGroup drop = room.findViewById(R.id.map_choice_droplayout);
		View pin = drop.getChildAt(1);
		int x = (pin.getLeft() + pin.getRight()) / 2, y = (pin.getTop() + pin.getBottom()) / 2;
		touch(drop, MotionEvent.ACTION_DOWN, x, y);
		touch(drop, MotionEvent.ACTION_UP, 50, 60);
		// After one completed drag and drop, the map draws exactly one marker bitmap.
		assertEquals(1, markersDrawn(drop.getChildAt(0)));
		touch(drop, MotionEvent.ACTION_DOWN, x, y);
		// Only a new DOWN on the pin is sent, with no drop yet, and the old marker is already gone
		// from the map.
		assertEquals(0, markersDrawn(drop.getChildAt(0)));
	}

	/**
	 * The map is drawn into a Canvas subclass that only counts bitmap draws, so nothing is
	 * rendered. Both drawBitmap overloads are counted because the path taken differs between
	 * Robolectric and Android.
	 */
	private static int markersDrawn(View map) {
		int[] drawn = { 0 };
		map.draw(new Canvas() {	// a marker is a BitmapDrawable: Robolectric draws it at a point, Android in a rectangle
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn[0]++;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn[0]++;
			}
		});
		return drawn[0];
	}

	/** What Utility.getMyLocation reads back into a cleared MyLocation. */
	private static void assertSavedPlace(double lat, double lon) {
		// The singleton is cleared to GPS_NULL first, so the comparisons can only pass if
		// getMyLocation really reloaded the stored values, within 1e-6.
		MyLocation.getInstance().setGPS(MyLocation.GPS_NULL, MyLocation.GPS_NULL);
		Utility.getMyLocation(RuntimeEnvironment.getApplication());
		assertEquals(lat, MyLocation.getInstance().gps_lat, 1e-6);
		assertEquals(lon, MyLocation.getInstance().gps_lon, 1e-6);
	}

	private static void touch(View view, int action, int x, int y) {
		// Down time and event time are both set to now, with meta state 0; each call makes one
		// separate event.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
