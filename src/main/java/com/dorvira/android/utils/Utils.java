/*
 * Two stateless helpers: a network check and a formatter that turns seconds into clock text.
 */
package com.dorvira.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public static String secondsToFormatedString(double seconds) {
		// The cast truncates. For 3725.9 it gives 3725: hours 1, minutes 125/60 = 2, secs 5, so
		// 01:02:05. Under an hour, 125.7 gives 02:05.
		int total = (int) seconds;
		int hours = total / 3600;
		int minutes = (total % 3600) / 60;
		int secs = total % 60;
		if (hours > 0)
			return String.format("%02d:%02d:%02d", hours, minutes, secs);
		return String.format("%02d:%02d", minutes, secs);
	}

}
