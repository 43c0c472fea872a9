/*
 * Sends debug and error messages to android.util.Log under the one tag and drops them otherwise;
 * the two-argument e() puts the caller's tag in front of the message text.
 */
package com.bellero.costco.tool;

import android.util.Log;

import com.bellero.costco.BuildConfig;

/**
 * The app's log: everything goes to android.util.Log under one tag, and only while
 * BuildConfig.DEBUG.
 */
public class BelleRoLog {
	private static final String TAG = "bellero";

	public static void e(String msg) {
		if (BuildConfig.DEBUG)
			Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.e(TAG, tag + " " + msg);
	}

	public static void d(String msg) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, msg);
	}
}
