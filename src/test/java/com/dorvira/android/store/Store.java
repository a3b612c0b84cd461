package com.dorvira.android.store;

import android.os.Looper;

import com.dorvira.android.TestBackend;
import com.dorvira.android.model.billing.Purchase;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.AppGlobals;

import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A store visit: a new user logged in owning the given tracks (the free track spent on the first), the featured songs loaded. */
final class Store {
	static User logIn(long... ownedTracks) {
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		String email = "buyer" + System.nanoTime() + "@example.com";
		User user = settled(UserManager.signup("Buyer", email, "secret", null).toBlockingObservable().single());
		for (int i = 0; i < ownedTracks.length; i++) {
			buy(user, ownedTracks[i], i == 0 ? null : paid());
		}
		if (ownedTracks.length > 0) {
			user = settled(UserManager.login(email, "secret").toBlockingObservable().single());
		}
		AppGlobals.featuredSongs = new SongList();
		AppGlobals.localePrice = "";
		for (Song song : SongManager.fetchRecommendedSongs().toBlockingObservable().toIterable()) {
			AppGlobals.featuredSongs.add(song);
		}
		return user;
	}

	/**
	 * Logging in fetches the user's tracks in the background; a purchase whose track that fetch adds
	 * first never completes. Joining the fetch (it is shared while it runs) settles the user.
	 */
	static User settled(User user) {
		user.fetchTracks(true).toList().toBlockingObservable().single();
		return user;
	}

	static void buy(User user, long track, Purchase purchase) {
		user.purchase(track, false, purchase).timeout(10, TimeUnit.SECONDS).toBlockingObservable().last();
	}

	/** A Google Play purchase, as billing would give it for a paid track. */
	static Purchase paid() {
		return new Purchase("", "{\"orderId\":\"test\"}", "signature");
	}

	/** The app's requests run on io threads: idle the main looper until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** InAppPurchase and the store screens tell how billing went only in the log. */
	static boolean logged(String start) {
		return ShadowLog.getLogsForTag("DorviRa SDK").stream().anyMatch(log -> log.msg.startsWith(start));
	}

	/** What the backend stand-in holds: the user's tracks. */
	static String tracksOf(User user) throws Exception {
		return new String(new URL(TestBackend.url() + "/users/" + user.id() + "/tracks?api_key=dorvira-android-key").openStream().readAllBytes(), UTF_8);
	}
}
