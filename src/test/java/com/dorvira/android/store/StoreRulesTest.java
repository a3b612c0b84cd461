/*
 * Checks the store's buying rules against the backend: owned songs leave the store, only a paid
 * billing answer buys, the free track is spent once, preview buttons follow the playing row, and
 * an incomplete store list is rejected. It reuses StoreJobsTest's helpers, and its @After undoes
 * the billing answer and locale price a test sets.
 */
package com.dorvira.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvira.android.TestBackend;
import com.dorvira.android.R;
import com.dorvira.android.activities.RecordSongActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.model.billing.IabHelper;
import com.dorvira.android.model.billing.InAppPurchase;
import com.dorvira.android.model.billing.Purchase;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.utils.AppGlobals;
import com.dorvira.android.utils.ParseJSON;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	@After
	public void unpaidAgain() {
		// Clears the paid answer a test gave billing, so later tests get the unpaid one again.
		IabHelper.answerPaid(null, null);
		AppGlobals.localePrice = "";
	}

	static ListView songs(Activity store) {
		return (ListView) store.findViewById(R.id.mylist);
	}

	@Test
	public void songsTheUserOwnsLeaveTheStoreEvenWhenBoughtElsewhere() throws Exception {
		// Owning track 11 leaves two of the three featured songs in the store.
		User user = Store.logIn(11);
		ActivityController<StoreTrackActivity> store = Robolectric.buildActivity(StoreTrackActivity.class).setup();
		assertEquals(2, songs(store.get()).getAdapter().getCount());

		// Bought through User, outside the store; pausing and resuming makes the store count
		// again, down to one song.
		Store.buy(user, 41, Store.paid());
		store.pause().resume();
		assertEquals(1, songs(store.get()).getAdapter().getCount());
		assertEquals("Summer on Repeat", StoreJobsTest.text(StoreJobsTest.row(songs(store.get()), 0), R.id.song_title));
	}

	@Test
	public void onlyAPaidAnswerFromBillingBuysTheTrack() throws Exception {
		User user = Store.logIn(21);
		// Reflection reads the mPayload value a new InAppPurchase holds, so the faked Google Play
		// purchase carries that same value.
		Field payload = InAppPurchase.class.getDeclaredField("mPayload");
		payload.setAccessible(true);
		IabHelper.answerPaid(new Purchase((String) payload.get(new InAppPurchase(null)), "{\"orderId\":\"1\"}", "signature"), "£0.69");
		StoreTrackActivity store = StoreJobsTest.store();
		View row = StoreJobsTest.row(songs(store), 0);
		// £0.69 comes from the answer set above, so seeing it means billing has answered.
		TestBackend.waitFor(() -> StoreJobsTest.text(row, R.id.price).equals("£0.69"));

		row.performClick();
		TestBackend.waitFor(store::isFinishing);
		Intent record = shadowOf(store).getNextStartedActivity();
		assertEquals(new ComponentName(store, RecordSongActivity.class), record.getComponent());
		assertTrue(Store.tracksOf(user).contains("\"id\":11,"));
	}

	@Test
	public void theFreeTrackIsSpentOnce() throws Exception {
		User user = Store.logIn();
		StoreTrackActivity store = StoreJobsTest.store();
		StoreJobsTest.row(songs(store), 0).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(store::isFinishing);
		// The first tap, confirmed with Yes in the dialog, leaves the user no free track.
		assertFalse(user.hasFreeTrack());

		ShadowAlertDialog.reset();
		// Both are cleared so the dialog check and log search below see only the second store.
		ShadowLog.clear();
		StoreTrackActivity again = StoreJobsTest.store();
		View row = StoreJobsTest.row(songs(again), 0);
		TestBackend.waitFor(() -> StoreJobsTest.text(row, R.id.price).equals("$0.99"));
		row.performClick();
		TestBackend.waitFor(() -> Store.logged("Starting setup"));
		// The second tap goes straight to billing setup, with no free-track dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void switchingPreviewsPlaysEachRowWithItsOwnButtons() throws Exception {
		Store.logIn();
		Throwable[] crash = new Throwable[1];
		// Catches a crash on any thread, since one in a player callback would not reach the test
		// otherwise.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<StoreTrackActivity> store = Robolectric.buildActivity(StoreTrackActivity.class).setup();
		View[] rows = {StoreJobsTest.row(songs(store.get()), 0), StoreJobsTest.row(songs(store.get()), 1)};

		// Eight rounds alternate rows 0 and 1, ending with row 1 playing; each round checks the
		// other row is back to a usable play button with its stop hidden.
		for (int i = 0; i < 8; i++) {
			View row = rows[i % 2], other = rows[(i + 1) % 2];
			row.findViewById(R.id.play_button).performClick();
			TestBackend.waitFor(() -> row.findViewById(R.id.stop_button).isEnabled() && players.get(players.size() - 1).isReallyPlaying());
			assertEquals(View.VISIBLE, other.findViewById(R.id.play_button).getVisibility());
			assertTrue(other.findViewById(R.id.play_button).isEnabled());
			assertEquals(View.GONE, other.findViewById(R.id.stop_button).getVisibility());
		}
		rows[1].findViewById(R.id.stop_button).performClick();
		TestBackend.waitFor(() -> rows[1].findViewById(R.id.play_button).isEnabled());
		// After pausing and resuming, a row built again for the stopped song must still show play,
		// not stop.
		store.pause().resume();
		View stopped = StoreJobsTest.row(songs(store.get()), 1);
		assertEquals(View.VISIBLE, stopped.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, stopped.findViewById(R.id.stop_button).getVisibility());
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void aStoreListMissingAFieldIsReportedAsNotRead() {
		// A pack with only id, price and icon must make parsing report false.
		assertFalse(ParseJSON.parseStoreJson(RuntimeEnvironment.getApplication(), "[{\"pack\":{\"id\":1,\"price\":499,\"icon\":\"p.png\"}}]"));
	}
}
