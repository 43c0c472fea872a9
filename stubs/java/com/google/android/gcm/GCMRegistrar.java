// Stand-in for the GCM client library (com.google.android.gcm), written for this project from
// the app's calls; it is not the original library. There is no GCM server: a registration ID
// reaches the app only as a registration intent delivered to its GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_SENDER_IDS = "senderIds";

	private GCMRegistrar() {
	}

	// GCM needs Android 2.2 (API 8) or later.
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	// The app must declare the service <package>.GCMIntentService that receives the intents.
	public static void checkManifest(Context context) {
		// Looks for this service only; the library instead checks the C2D_MESSAGE permission and
		// the receivers for the GCM actions.
		String name = context.getPackageName() + ".GCMIntentService";
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, name), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service not declared in the manifest: " + name);
		}
	}

	// Records the request; the ID comes later through GCMIntentService.onRegistered.
	public static void register(Context context, String... senderIds) {
		// Only stores the sender IDs; the library also sends the registration request.
		getPrefs(context).edit().putString(KEY_SENDER_IDS, TextUtils.join(",", senderIds)).commit();
	}

	// The stored registration ID, or "" while none has been delivered.
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(KEY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
