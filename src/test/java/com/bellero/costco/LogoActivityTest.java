/*
 * Checks the splash screen against the server. A first login creates an account and leads to
 * MainActivity. A later login reuses the saved user ID and fills UserAccount from the server's
 * user info. A stopped server leaves the splash in place with a timeout toast. The intent returned
 * by logIn is checked as the start of MainActivity.
 */
package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellero.costco.object.UserAccount;
import com.bellero.costco.tool.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest extends StandInHarness {

	@Test
	public void firstStartMakesAnAccountAndLandsOnMainWhichOpensThePlaceMap() throws Exception {
		Intent next = logIn();
		String userID = Utility.getUserID(RuntimeEnvironment.getApplication());
		// Once the account exists, the saved ID must no longer read "new".
		assertNotEquals("new", userID);
		// A fresh account has no name yet, so the server's userName reads as "null".
		assertEquals("null", call("/account/GetUserInfo/", "authToken", Utility.getAuthToken(), "userID", userID)
				.getJSONObject("result").getJSONObject("userData").getString("userName"));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Without choosePlace, MainActivity's first setup must ask for RoomChoiceActivity for a
		// result.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(RoomChoiceActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void laterStartLogsInWithTheSavedIDAndReadsTheUserInfo() throws Exception {
		logIn();
		String userID = Utility.getUserID(RuntimeEnvironment.getApplication());
		// The profile changes on the server between the two logins, so the second login shows Mei
		// only if it reads the user info again.
		call("/account/UpdateUserInfo/", "authToken", Utility.getAuthToken(), "userID", userID, "userName", "Mei",
				"sex", "2", "lineID", "mei01");

		assertEquals(MainActivity.class.getName(), logIn().getComponent().getClassName());
		assertEquals(userID, Utility.getUserID(RuntimeEnvironment.getApplication()));
		assertEquals("Mei", UserAccount.getInstance().userName);
		assertEquals("2", UserAccount.getInstance().sex);
		assertEquals("mei01", UserAccount.getInstance().LineID);
		// No picture was ever set, so pic must come back empty.
		assertEquals("", UserAccount.getInstance().pic);
	}

	@Test
	public void unreachableServerShowsConnectTimeoutAndTheSplashStays() {
		// With the server stopped, the splash's request fails; the toast is awaited because the
		// failure is reported later, not during setup.
		server.stop();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals(logo.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
		// After the failure, the splash must neither finish nor start anything.
		assertFalse(logo.isFinishing());
		assertNull(shadowOf(logo).getNextStartedActivity());
	}
}
