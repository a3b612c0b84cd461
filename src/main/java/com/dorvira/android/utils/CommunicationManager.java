/*
 * Builds API URLs from the engine's base address and key, fetches them synchronously through get,
 * and parses the body with ParseJSON. get blocks on the request's single result and turns any
 * exception into null. Each public method therefore maps a failure to false or to an empty
 * SongList instead of throwing.
 */
package com.dorvira.android.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.song.SongList;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking requests for the old screens; call them off the UI thread.
 */
public class CommunicationManager {

	/**
	 * Refills the artists table; false when the list could not be fetched.
	 */
	public static boolean updateArtists(Activity activity, Context context) {
		String body = get(DorviRaEngine.engine().dorviRaAPIURL() + "/artists?api_key=" + DorviRaEngine.engine().dorviRaAPIKey());
		if (body == null)
			return false;
		// A return of true only says a body arrived, not that parsing stored anything.
		ParseJSON.parseArtistsJson(context, body);
		return true;
	}

	public static SongList getTracksForArtist(Activity activity, Context context, long artistId) {
		String body = get(DorviRaEngine.engine().dorviRaAPIURL() + "/artists/" + artistId + "/songs?api_key=" + DorviRaEngine.engine().dorviRaAPIKey());
		// A failed request yields an empty list rather than null, so callers need no null check.
		return body == null ? new SongList() : ParseJSON.parseSongsJson(context, body, false);
	}

	public static SongList getTracksFromSearch(Activity activity, Context context, String query) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("query", query));
		params.add(new BasicNameValuePair("api_key", DorviRaEngine.engine().dorviRaAPIKey()));
		// format escapes each pair as UTF-8, so a query of "a b" is sent as query=a+b.
		String body = get(DorviRaEngine.engine().dorviRaAPIURL() + "/search?" + URLEncodedUtils.format(params, "utf-8"));
		// Uses the same parser as the artist's songs, but with its flag set to true.
		return body == null ? new SongList() : ParseJSON.parseSongsJson(context, body, true);
	}

	/**
	 * The body of a 200 or 201 response, or null when the request failed.
	 */
	private static String get(String url) {
		try {
			// single waits for exactly one item and throws when the stream ends with none or emits
			// more than one. The catch turns that into null.
			return DorviRaEngine.engine().serverRequestManager().executeGet(url).toBlockingObservable().single();
		} catch (Exception e) {
			Log.e("CommunicationManager", url + ": " + e);
			return null;
		}
	}

}
