package com.bellero.costco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellero.costco.tool.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest extends StandInHarness {

	@Test
	public void firstStartMakesAnAccountAndLandsOnMainWhichOpensThePlaceMap() throws Exception {
		Intent next = logIn();
		String userID = Utility.getUserID(RuntimeEnvironment.getApplication());
		assertNotEquals("new", userID);
		assertEquals("null", call("/account/GetUserInfo/", "authToken", Utility.getAuthToken(), "userID", userID)
				.getJSONObject("result").getJSONObject("userData").getString("userName"));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(RoomChoiceActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
