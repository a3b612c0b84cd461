/*
 * Sets up and reads a store visit for the store tests. logIn must run before any store screen is
 * built: it registers a new user over the backend's HTTP API, records that user's tracks there,
 * logs the app in and refills AppGlobals.featuredSongs. The other helpers post to the backend,
 * read its JSON back and find billing outcomes in the log.
 */
package com.dorvira.android.store;

import com.dorvira.android.TestBackend;
import com.dorvira.android.model.billing.Purchase;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.AppGlobals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A store visit: a new user owning the given tracks (the free track spent on the first) logged in, the featured songs loaded. */
final class Store {
	static User logIn(long... ownedTracks) throws Exception {
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		// nanoTime makes every address new, so repeated calls never register the same email twice;
		// %40 is the encoded @ that the login below turns back.
		String email = "buyer" + System.nanoTime() + "%40example.com";
		String token = post("/users?user%5Bname%5D=Buyer&user%5Bemail%5D=" + email + "&user%5Bpassword%5D=secret").getString("token");
		for (int i = 0; i < ownedTracks.length; i++) {
			// Only the first track is sent without a receipt, so logIn(21, 41) redeems 21 and buys
			// 41 with a receipt.
			post("/purchases?purchase%5Btracks%5D%5B%5D=" + ownedTracks[i] + (i == 0 ? "" : "&purchase%5Bgoogle_play_receipt%5D=signature") + "&user_token=" + token);
		}
		// A login copies the tracks of the user logged in before (an earlier test's).
		UserManager.setFacebookLoggedOut();
		User user = UserManager.login(email.replace("%40", "@"), "secret").toBlockingObservable().single();
		// The login fetches the user's tracks in the background (a purchase whose track that fetch adds
		// first never completes); this joins that fetch, or fetches them when it is done.
		user.fetchTracks(true).toList().toBlockingObservable().single();
		AppGlobals.featuredSongs = new SongList();
		AppGlobals.localePrice = "";
		for (Song song : SongManager.fetchRecommendedSongs().toBlockingObservable().toIterable()) {
			AppGlobals.featuredSongs.add(song);
		}
		return user;
	}

	/** The backend stand-in's own API. */
	static JSONObject post(String pathAndQuery) throws Exception {
		// The key is joined with &, so pathAndQuery must already hold a query; on an error status
		// getInputStream throws, which fails the caller.
		HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.url() + pathAndQuery + "&api_key=dorvira-android-key").openConnection();
		c.setRequestMethod("POST");
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
	}

	/** What the backend stand-in holds: the user's tracks. */
	static String tracksOf(User user) throws Exception {
		return new String(new URL(TestBackend.url() + "/users/" + user.id() + "/tracks?api_key=dorvira-android-key").openStream().readAllBytes(), UTF_8);
	}

	static void buy(User user, long track, Purchase purchase) {
		user.purchase(track, false, purchase).timeout(10, TimeUnit.SECONDS).toBlockingObservable().last();
	}

	/** A Google Play purchase, as billing gives it for a paid track. */
	static Purchase paid() {
		return new Purchase("", "{\"orderId\":\"test\"}", "signature");
	}

	/** InAppPurchase and the store screens tell how billing went only in the log. */
	static boolean logged(String start) {
		// Matches by prefix against every line since the last ShadowLog.clear, which tests call
		// just before acting.
		return ShadowLog.getLogsForTag("DorviRa SDK").stream().anyMatch(log -> log.msg.startsWith(start));
	}
}
