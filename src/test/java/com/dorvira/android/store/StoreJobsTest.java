/*
 * Drives the store screens end to end in Robolectric against the backend. Each test first logs in
 * a new user with Store.logIn. It then builds the store, the search results or the menu, acts on
 * rows, dialogs, media player shadows or network state, and waits with TestBackend.waitFor for
 * results reached off the main thread. StoreRulesTest reuses row, text, store and
 * redeemTheFreeTrack.
 */
package com.dorvira.android.store;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvira.android.TestBackend;
import com.dorvira.android.R;
import com.dorvira.android.activities.DorviRaActivity;
import com.dorvira.android.activities.MenuActivity;
import com.dorvira.android.activities.RecordSongActivity;
import com.dorvira.android.activities.SearchResultsActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.model.data.genre.Genre;
import com.dorvira.android.model.data.genre.GenreManager;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.utils.AppGlobals;
import com.dorvira.android.utils.CommunicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	/**
	 * Passes no view to reuse, so the adapter builds the row instead of handing back the list's
	 * on-screen child; tests keep the returned view and watch that same one change.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * setup runs create, start and resume, so the screen takes AppGlobals.featuredSongs as
	 * Store.logIn left it, or as a test changed it just before.
	 */
	static StoreTrackActivity store() {
		return Robolectric.buildActivity(StoreTrackActivity.class).setup().get();
	}

	@Test
	public void theStoreShowsTheFeaturedSongsTheUserDoesNotOwn() throws Exception {
		// The user already owns track 21 while featuredSongs still holds three songs, so the store
		// itself drops the owned song and lists the other two.
		Store.logIn(21);
		assertEquals(3, AppGlobals.featuredSongs.size());
		ListView list = (ListView) store().findViewById(R.id.mylist);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Glass Harbour", text(row(list, 0), R.id.song_title));
		assertEquals("As by The Paper Lanterns", text(row(list, 0), R.id.artist));
		assertEquals("Paper Moon Parade", text(row(list, 1), R.id.song_title));
	}

	@Test
	public void theArtistsTabShowsAnArtistsSongs() throws Exception {
		Store.logIn();
		StoreTrackActivity store = store();
		// Loads the artists first; selecting tab 1, Artists, then fills the list, which may appear
		// later, hence the wait.
		assertTrue(CommunicationManager.updateArtists(store, store));
		store.getActionBar().selectTab(store.getActionBar().getTabAt(1));
		TestBackend.waitFor(() -> store.findViewById(R.id.artist_list) != null);
		ListView artists = (ListView) store.findViewById(R.id.artist_list);
		assertEquals("The Paper Lanterns", text(row(artists, 2), R.id.artist_name));

		// Clicks position 2 with id 2 and no view, which opens that artist's song list.
		artists.performItemClick(null, 2, 2);
		ListView songs = (ListView) store.findViewById(R.id.artist_track_list);
		TestBackend.waitFor(() -> songs.getVisibility() == View.VISIBLE);
		assertEquals(2, songs.getAdapter().getCount());
		assertEquals("Glass Harbour", text(row(songs, 0), R.id.song_title));
		assertEquals("Paper Moon Parade", text(row(songs, 1), R.id.song_title));

		store.onBackPressed();
		assertEquals(View.VISIBLE, artists.getVisibility());
		assertFalse(store.isFinishing());

		// Songs, then Artists again.
		for (int tab : new int[] { 0, 1 }) {
			store.getActionBar().selectTab(store.getActionBar().getTabAt(tab));
			// Idling the main looper after each tab change lets the pending work run, so the list
			// checked below is the one built on the return to Artists.
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView again = (ListView) store.findViewById(R.id.artist_list);
		assertTrue(again.isShown());
		assertNotNull(again.getAdapter());
		assertEquals("The Paper Lanterns", text(row(again, 2), R.id.artist_name));
	}

	@Test
	public void aSearchListsTheSongsFound() throws Exception {
		Store.logIn();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon");
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
		ListView list = (ListView) results.findViewById(R.id.mylist);

		TestBackend.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Paper Moon Parade", text(row(list, 0), R.id.song_title));
	}

	@Test
	public void homeFromASongSungFromTheSearchResultsLeavesTheStore() throws Exception {
		Store.logIn();
		ActivityController<StoreTrackActivity> store = Robolectric.buildActivity(StoreTrackActivity.class).setup().pause();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon");
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
		ListView list = (ListView) results.findViewById(R.id.mylist);
		TestBackend.waitFor(() -> list.getAdapter() != null);
		ShadowAlertDialog.reset();
		row(list, 0).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(results::isFinishing);
		RecordSongActivity sing = Robolectric.buildActivity(RecordSongActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();

		shadowOf(sing).clickMenuItem(android.R.id.home);
		assertTrue(sing.isFinishing());
		store.resume();
		assertTrue(store.get().isFinishing());
		assertEquals(10, shadowOf(store.get()).getResultCode());
	}

	@Test
	public void genresTheNetworkFailedAreFetchedAgain() throws Exception {
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = net.getActiveNetworkInfo();
		// With no active network the first fetch has to fail; the real network info is kept so it
		// can be put back afterwards.
		shadowOf(net).setActiveNetworkInfo(null);
		try {
			GenreManager.fetchGenres().toBlockingObservable().last();
			// fail throws an AssertionError, which the RuntimeException catch does not take, so a
			// fetch that succeeds offline fails the test.
			fail();
		} catch (RuntimeException offline) {
		}
		shadowOf(net).setActiveNetworkInfo(on);

		// Back online, a second fetch must reach the backend instead of repeating the earlier
		// failure, and it yields three genres.
		List<Genre> genres = GenreManager.fetchGenres().toList().toBlockingObservable().single();
		assertEquals(3, genres.size());
		assertEquals("Pop", genres.get(1).name());
	}

	@Test
	public void lookingUpASongNotStoredLeavesNoCursorOpen() throws Exception {
		List<Object> leaks = new ArrayList<>();
		// Runnable::run calls the listener on the reporting thread itself; only leaks from the
		// songs table are kept.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, leak -> {
			if (leak.getMessage().contains("table = songs")) leaks.add(leak);
		}).build());
		// No song 99 is stored, so the lookup returns null.
		assertNull(Song.getSong(99));
		// StrictMode reports a leaked cursor only when it is finalized, so this forces collection
		// up to 40 times, 25 ms apart, stopping once a leak shows.
		for (int i = 0; i < 40 && leaks.isEmpty(); i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(25);
		}
		// Set back to LAX before the assert, so a failing test does not leave leak detection on
		// for the next one.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertTrue(leaks.isEmpty());
	}

	@Test
	public void aSongPlaysFromItsRowsPlayButton() throws Exception {
		Store.logIn();
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Keeps the shadow of each player as it is created, so the test can watch the one the row
		// makes.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// The row streams the preview from its URL.
		String preview = AppGlobals.featuredSongs.get(0).previewUrl();
		// ShadowMediaPlayer throws on a data source it has no media info for; this gives the
		// preview URL a 3000 ms length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(preview)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ListView list = (ListView) store().findViewById(R.id.mylist);
		View row = row(list, 0);

		row.findViewById(R.id.play_button).performClick();
		TestBackend.waitFor(() -> player[0] != null && player[0].isReallyPlaying());
		assertEquals(View.VISIBLE, row.findViewById(R.id.stop_button).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void aPreviewWhoseBufferingRecoversAfterTwoBandwidthWarningsPlaysToItsEnd() throws Exception {
		Store.logIn();
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		String preview = AppGlobals.featuredSongs.get(0).previewUrl();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(preview)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		View row = row((ListView) store().findViewById(R.id.mylist), 0);
		row.findViewById(R.id.play_button).performClick();
		TestBackend.waitFor(() -> player[0] != null && player[0].isReallyPlaying());

		// Cleared so only log lines caused by the info events below count.
		ShadowLog.clear();
		// Two info events of code 703, then the end of buffering; the preview must go on to its
		// end, shown by the play button returning, with no playback error logged.
		player[0].invokeInfoListener(703, 0);
		player[0].invokeInfoListener(703, 0);
		player[0].invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		TestBackend.waitFor(() -> row.findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
		assertFalse(Store.logged("DorviRaPlaybackEngine Error"));
	}

	@Test
	public void aPreviewWhoseStreamLacksBandwidthIsMadeReadyFromItsDownload() throws Exception {
		Store.logIn();
		// Copy-on-write because players may be added from another thread while the test thread
		// reads the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
		// A provider answers every data source, unlike addMediaInfo, so a second player opened on
		// a source the test never named can still prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = row((ListView) store().findViewById(R.id.mylist), 0);
		row.findViewById(R.id.play_button).performClick();
		TestBackend.waitFor(() -> players.size() == 1 && players.get(0).isReallyPlaying());

		ShadowLog.clear();
		// -1004 is MediaPlayer.MEDIA_ERROR_IO; after it a second player must reach PREPARED and
		// the error must be logged exactly once.
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		TestBackend.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.PREPARED);
		assertEquals(1, ShadowLog.getLogsForTag("DorviRa SDK").stream().filter(log -> log.msg.startsWith("DorviRaPlaybackEngine Error")).count());
	}

	@Test
	public void buyingATrackIsStoppedByTheUnpaidAnswer() throws Exception {
		// logIn(21) spends the free track, so the first row is not free and the test waits for it
		// to show $0.99.
		User user = Store.logIn(21);
		StoreTrackActivity store = store();
		View row = row((ListView) store.findViewById(R.id.mylist), 0);
		TestBackend.waitFor(() -> text(row, R.id.price).equals("$0.99"));

		ShadowLog.clear();
		row.performClick();
		// Billing setup must start and then fail; the store then opens nothing, stays open and
		// gets no track recorded.
		TestBackend.waitFor(() -> Store.logged("Starting setup") && Store.logged("Problem settingup in-app billing"));
		assertNull(shadowOf(store).getNextStartedActivity());
		assertFalse(store.isFinishing());
		// The comma after 11 keeps ids such as 110 from matching.
		assertFalse(Store.tracksOf(user).contains("\"id\":11,"));
	}

	/** Taps the store's first song, free to this user, and says Yes: the song opens for singing and the store finishes. */
	static Intent redeemTheFreeTrack(StoreTrackActivity store) {
		View row = row((ListView) store.findViewById(R.id.mylist), 0);
		TestBackend.waitFor(() -> text(row, R.id.price).equals("Free"));
		row.performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(store::isFinishing);
		return shadowOf(store).getNextStartedActivity();
	}

	@Test
	public void theFreeTrackIsRedeemedAndSung() throws Exception {
		Store.logIn();
		StoreTrackActivity store = store();
		Intent record = redeemTheFreeTrack(store);
		assertEquals(new ComponentName(store, RecordSongActivity.class), record.getComponent());
		assertEquals(11, ((TrackBean) record.getSerializableExtra("track")).id());
	}

	@Test
	public void homeFromTheFreeTrackSungFromTheStoreTheSplashOpenedLetsTheMenuOpenTheStore() throws Exception {
		Store.logIn();
		// The splash opens the menu, then the store above it, not for a result.
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup().pause();
		// The store built here finishes after the redemption; home from the singing screen must
		// still leave the menu, resumed below, able to open a new store.
		RecordSongActivity sing = Robolectric.buildActivity(RecordSongActivity.class, redeemTheFreeTrack(store())).setup().get();

		shadowOf(sing).clickMenuItem(android.R.id.home);
		assertTrue(sing.isFinishing());
		menu.resume();
		menu.get().findViewById(R.id.menu_store).performClick();
		// The menu opens the store for a result, so the new store is built from that request's
		// intent.
		StoreTrackActivity again = Robolectric.buildActivity(StoreTrackActivity.class, shadowOf(menu.get()).getNextStartedActivityForResult().intent).setup().get();
		assertFalse(again.isFinishing());
	}

	@Test
	public void withoutFeaturedSongsTheStoreSaysSoAndClosesOnOk() throws Exception {
		Store.logIn();
		AppGlobals.featuredSongs = null;
		StoreTrackActivity store = store();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No track available yet for this pack.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
	}

	@Test
	public void aFreeDownloadConfirmedOfflineSaysSoAndLeavesTheStoreAndTheSearchResultsUsable() throws Exception {
		Store.logIn();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon");
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
		TestBackend.waitFor(() -> ((ListView) results.findViewById(R.id.mylist)).getAdapter() != null);
		for (DorviRaActivity screen : new DorviRaActivity[] { store(), results }) {
			View row = row((ListView) screen.findViewById(R.id.mylist), 0);
			TestBackend.waitFor(() -> text(row, R.id.price).equals("Free"));
			// The network goes off only after the row shows Free, so pricing has already finished
			// online.
			shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			ShadowAlertDialog.reset();
			row.performClick();
			TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
			TestBackend.waitFor(() -> !screen.progressDialogIsShowing());
			assertFalse(screen.isFinishing());
			ShadowToast.reset();
		}
	}

	@Test
	public void backLeavesTheStoreOnADeviceWithoutAnActionBar() throws Exception {
		Store.logIn();
		StoreTrackActivity store = store();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked to 13 only for the back press; the finally puts the real value back
		// even if onBackPressed throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		try {
			store.onBackPressed();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(store.isFinishing());
	}
}
