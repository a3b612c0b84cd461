/*
 * Ids persist in private preferences until unregister removes them, and nothing is checked.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client library (GCMRegistrar). No push service is
 * reached: register() makes up a registration id. The app has no GCM receiver or intent service
 * to hand it to, so it is kept in SharedPreferences, where getRegistrationId() finds it.
 */
public final class GCMRegistrar {

	private static final String KEY_REG_ID = "regId";

	/**
	 * This never throws, unlike the library's check on unsupported devices.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String senderId) {
		prefs(context).edit().putString(KEY_REG_ID, UUID.randomUUID().toString()).commit();
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove(KEY_REG_ID).commit();
	}

	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

}
