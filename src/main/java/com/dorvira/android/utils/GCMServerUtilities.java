/*
 * Reports push registrations and opened notifications to the app's API. Each public method gathers
 * form parameters and hands them to post, which builds the URL from the engine's API address and
 * key and blocks until the request ends. Only register passes the outcome on to its caller.
 */
package com.dorvira.android.utils;

import android.content.Context;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.user.UserManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the server about this device's push registration; blocking, call off the UI thread.
 */
public class GCMServerUtilities {

	/**
	 * Returns true once the request completes. A user_token is added only for a logged-in user who
	 * is not a free user, so anonymous and free devices register without one.
	 */
	public static boolean register(Context context, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", regId));
		if (UserManager.isUserLoggedIn() && !UserManager.loggedInUser().isAFreeUser())
			params.add(new BasicNameValuePair("user_token", UserManager.loggedInUser().token()));
		return post("/devices", params);
	}

	public static void notificationHasBeenOpened(Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends whatever campaign id GCMUtilities holds at this moment, paired with the
		// registration id GCMRegistrar keeps; the result is discarded.
		params.add(new BasicNameValuePair("campaign_id", GCMUtilities.campaignId));
		params.add(new BasicNameValuePair("registration_id", GCMRegistrar.getRegistrationId(context)));
		post("/notifications/opened", params);
	}

	/**
	 * Posts to the same /devices path as register, but takes the registration id from GCMRegistrar
	 * and always sends the token, free user or not.
	 */
	public static void updateMobileDevice(Context context, String userToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", GCMRegistrar.getRegistrationId(context)));
		params.add(new BasicNameValuePair("user_token", userToken));
		post("/devices", params);
	}

	private static boolean post(String path, List<NameValuePair> params) {
		// The API key goes in the query string and params go in the POST body: path /devices gives
		// <api url>/devices?api_key=<key>.
		String url = DorviRaEngine.engine().dorviRaAPIURL() + path + "?api_key=" + DorviRaEngine.engine().dorviRaAPIKey();
		try {
			// first(), not single(): in this RxJava a request that fails while it is built makes
			// single() wait for good, while first() throws.
			DorviRaEngine.engine().serverRequestManager().executePost(url, params).toBlockingObservable().first();
			return true;
		} catch (Exception e) {
			Log.e("GCMServerUtilities", url + ": " + e);
			return false;
		}
	}

}
