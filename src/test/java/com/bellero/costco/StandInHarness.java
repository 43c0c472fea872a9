/*
 * Base class for the app tests. Before each test it nulls the app's static singletons by
 * reflection and clears the auth token. It then starts a StandInServer on a free port and points
 * the api.host property at it; after the test the server is stopped. The helpers then build state
 * two ways: logIn drives LogoActivity as the app does, while otherUser, postAs and logInNamed use
 * call to post forms straight to the server. waitFor is the only place the main looper is pumped
 * while background work runs.
 */
package com.bellero.costco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bellero.costco.object.MyLocation;
import com.bellero.costco.tool.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * Each test gets its own stand-in server on a free port of 127.0.0.1 and fresh app statics.
 * Events run on ConnectionService's threads and answer on the main looper: waitFor idles it.
 */
public abstract class StandInHarness {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Each pair is a class under com.bellero.costco and a static field in it. A misspelt name
		// makes Class.forName or getDeclaredField throw, which fails every test.
		for (String[] f : new String[][] { { "object.UserAccount", "mUserAccount" }, { "object.MyLocation", "_myLocation" },
				{ "ui.view.TimeSpaceView", "mTimeSpaceView" }, { "ui.view.SearchView", "mSearchView" },
				{ "ui.view.ProfileView", "mProfileView" }, { "ui.view.MyFavoriteView", "mMyFavoriteView" },
				{ "MainActivity", "mainViewGroup" }, { "MainActivity", "mainView" }, { "ReplyMessageActivity", "msgID" } }) {
			java.lang.reflect.Field field = Class.forName("com.bellero.costco." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// Passing null as the receiver sets a static field; the next getInstance-style access
			// then builds a fresh object.
			field.set(null, null);
		}
		// Clears the token a previous test may have left.
		Utility.setAuthToken("");
		// Port 0 lets the server take any free port, which getPort then reports.
		server = StandInServer.start(0);
		// call builds its URLs from Utility.getAPIHost, and so does every request the tests expect
		// to reach this server.
		System.setProperty("api.host", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds of wall time, whatever the looper time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round advances the looper by 100 ms of virtual time, so posted results and
			// delayed tasks run. The condition is only checked after that, so at least one idle
			// always happens.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				// The short real sleep gives background threads time to talk to the server between
				// looper rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes an assertion failure, since the test cannot go on waiting.
				throw new AssertionError(e);
			}
		}
	}

	/** The start as a user makes it: LogoActivity logs in and opens the next screen, whose intent is returned. */
	protected static Intent logIn() {
		// The wait ends once LogoActivity finishes; the intent it started is the next screen.
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(() -> logo.isFinishing());
		return shadowOf(logo).getNextStartedActivity();
	}

	/** A user with a name: the first start makes the account, the server gets the name, the next start reads it. */
	protected Intent logInNamed(String name) throws Exception {
		// The first login creates the account and stores its token and userID, which are then used
		// to rename it.
		logIn();
		call("/account/UpdateUserInfo/", "authToken", Utility.getAuthToken(), "userID", Utility.getUserID(RuntimeEnvironment.getApplication()),
				"userName", name);
		// A second start reads the renamed account, so the next screen sees the name.
		return logIn();
	}

	/** The place as RoomChoiceActivity keeps it once chosen. */
	protected static void choosePlace(double lat, double lon) {
		MyLocation.getInstance().setGPS(lon, lat);
		// Stored through Utility.setMyLocation so that a later Utility.getMyLocation reads the
		// same place back.
		Utility.setMyLocation(RuntimeEnvironment.getApplication(), MyLocation.getInstance());
	}

	/** A message from another user in the room at that position; returns its messageID. */
	protected String postAs(JSONObject user, double lat, double lon, String text) throws Exception {
		// The server gives the roomID for a position; the message is then posted into that room.
		String roomID = call("/message/GetMsgByLocation/", "gps_lat", String.valueOf(lat), "gps_lon", String.valueOf(lon))
				.getJSONObject("result").getString("roomID");
		call("/message/PostMsg/", "authToken", user.getString("token"), "message", text, "roomID", roomID);
		// Reads the room again and takes the first entry of messageList as the message just
		// posted.
		return call("/message/GetMsgByLocation/", "gps_lat", String.valueOf(lat), "gps_lon", String.valueOf(lon))
				.getJSONObject("result").getJSONArray("messageList").getJSONObject(0).getString("messageID");
	}

	/** Another user, made on the server as the app makes one: login "new", then UpdateUserInfo. Returns its token. */
	protected JSONObject otherUser(String name, String sex, String age, String lineID) throws Exception {
		// A userID of "new" makes the server create an account and answer with its authToken and
		// userID.
		JSONObject login = call("/account/login/", "userID", "new", "password", "", "device", "000", "registerID", "test");
		String token = login.getString("authToken");
		String userID = login.getJSONObject("result").getString("userID");
		call("/account/UpdateUserInfo/", "authToken", token, "userID", userID, "userName", name, "sex", sex, "age", age,
				"lineID", lineID);
		// Returns both values, under "token" and "userID", since tests need the id as well as the
		// token.
		return new JSONObject().put("token", token).put("userID", userID);
	}

	/** A form POST to the stand-in server, as the app's events send it. */
	protected JSONObject call(String path, String... keyValues) throws Exception {
		// Keys go in as written and only values are URL-encoded, so call("/x", "a", "b c") sends
		// "apiAccessKey=&a=b+c". keyValues must have an even length, or the loop throws
		// ArrayIndexOutOfBoundsException.
		StringBuilder body = new StringBuilder("apiAccessKey=");
		for (int i = 0; i < keyValues.length; i += 2)
			body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		// The host is read at call time, so a test that changes api.host also redirects call.
		HttpURLConnection connection = (HttpURLConnection) new URL(Utility.getAPIHost() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// An error status makes getInputStream throw, which fails the test instead of returning a
		// body.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
