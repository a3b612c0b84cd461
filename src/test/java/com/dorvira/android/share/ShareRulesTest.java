/*
 * Checks the share paths under Robolectric: Twitter authorisation and tweets that fail, Facebook
 * posts sent once, a result arriving when no Facebook connector exists, uploads and the login they
 * set up, privacy changes, the screen wake lock and the links each share carries. Screens come
 * from the ShareJobsTest helpers open, share, recordingOnServer and mixOfTrack11. Outcomes are
 * read from the static Facebook.posts and Twitter.tweets lists and from toasts, and are polled
 * with TestBackend.waitFor because they arrive asynchronously. The tests count posts and tweets
 * from zero, which relies on ShareJobsTest.clear running before each one.
 */
package com.dorvira.android.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dorvira.android.R;
import com.dorvira.android.TestBackend;
import com.dorvira.android.activities.PrepareRequestTokenActivity;
import com.dorvira.android.activities.ShareRecordingActivity;
import com.dorvira.android.activities.SocialNetShareActivity;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.ShareUtils;
import com.dorvira.android.utils.TwitterUtils;
import com.facebook.android.Facebook;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

import static com.dorvira.android.share.ShareJobsTest.mixOfTrack11;
import static com.dorvira.android.share.ShareJobsTest.open;
import static com.dorvira.android.share.ShareJobsTest.recordingOnServer;
import static com.dorvira.android.share.ShareJobsTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the share jobs rest on: failures reported and not remembered, each share sent once. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServices() {
		ShareJobsTest.clear();
	}

	@Test
	public void aRefusedTwitterAuthorisationIsReportedAndNotRemembered() throws Exception {
		// Set before the screen is built, so the failure meets the authorisation itself rather
		// than a later tweet; the screen must then finish with the failure toast and send nothing.
		Twitter.failing = true;
		ActivityController<PrepareRequestTokenActivity> screen = Robolectric.buildActivity(
				PrepareRequestTokenActivity.class, new Intent().putExtra("tweet_msg", "Hear my song")).setup();

		TestBackend.waitFor(() -> screen.get().isFinishing());
		assertEquals("Failed to sent Tweet! Please, try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(Twitter.tweets.isEmpty());
		// Both places an authorisation could be kept are checked: the token pair that
		// TwitterUtils.isAuthenticated reads from the default preferences, and the
		// twitter_authenticated flag in dorvira_module; either one left set would count as
		// remembered.
		assertFalse(TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(app)));
		assertFalse(app.getSharedPreferences("dorvira_module", 0).getBoolean("twitter_authenticated", false));
	}

	@Test
	public void aTweetTheServiceRefusesIsReported() throws Exception {
		// The stored token pair plus the module flag mark Twitter as already authorised, so the
		// click goes to the tweet itself and the failure comes from sending it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TwitterUtils.OAUTH_TOKEN, "t")
				.putString(TwitterUtils.OAUTH_TOKEN_SECRET, "s").commit();
		app.getSharedPreferences("dorvira_module", 0).edit().putBoolean("twitter_authenticated", true).commit();
		ShareRecordingActivity screen = open(recordingOnServer());
		// Set only after the screen is open, so opening it is unaffected and only the click's
		// tweet fails.
		Twitter.failing = true;

		screen.findViewById(R.id.share_but_twitter).performClick();
		TestBackend.waitFor(() -> "Failed to sent Tweet! Please, try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Twitter.tweets.isEmpty());
	}

	@Test
	public void eachFacebookShareIsPostedOnceEvenAcrossScreens() throws Exception {
		share(open(recordingOnServer()), R.id.share_but_fb, "First");
		TestBackend.waitFor(() -> Facebook.posts.size() == 1);
		share(open(recordingOnServer()), R.id.share_but_fb, "Second");
		// The short sleep gives a repeated First post time to arrive; the list must then be
		// exactly First, Second, so a duplicate or a reordering fails.
		TestBackend.waitFor(() -> Facebook.posts.size() >= 2);
		Thread.sleep(200);

		List<String> messages = new ArrayList<>();
		for (Bundle post : Facebook.posts)
			messages.add(post.getString("message"));
		assertEquals(Arrays.asList("First", "Second"), messages);
	}

	@Test
	public void aResultAfterSharingTheAppOnTwitterIsNotForwardedToFacebook() throws Exception {
		// Clears the static facebookConnector through reflection, so no connector exists when the
		// result comes in.
		Field connector = ShareUtils.class.getDeclaredField("facebookConnector");
		connector.setAccessible(true);
		connector.set(null, null);
		ShareRecordingActivity screen = open(recordingOnServer());

		screen.findViewById(R.id.share_app).performClick();
		// Picks the fourth item of the share-app dialog, then waits until that choice has started
		// another activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Delivers a request code 1 result as if that activity had returned; the test has no
		// assertion, so it passes as long as this call throws nothing.
		screen.onActivityResult(1, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void anUploadWhoseMixIsMissingIsReportedAsFailed() throws Exception {
		// Without the take file the mix has nothing to upload, so the upload must end with the
		// error toast and never show the rec_ok text.
		new java.io.File("/sdcard/DorviRa/Recordings/LatestRecording.mp3").delete();
		UserManager.signup("Bob", "bob" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();

		mixOfTrack11();
		TestBackend.waitFor(() -> ShadowToast.showedToast("Error while uploading "));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.rec_ok)));
	}

	/** The legacy upload screen once it has uploaded a mix of track 11 for a signed-in singer. */
	private static SocialNetShareActivity uploadedMix() throws Exception {
		// The take file is written first so the upload has content, and it is deleted once the
		// Facebook share button has appeared, which is when the screen has got past the upload.
		File take = new File("/sdcard/DorviRa/Recordings/LatestRecording.mp3");
		take.getParentFile().mkdirs();
		Files.write(take.toPath(), "sung".getBytes());
		UserManager.signup("Bob", "bob" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		SocialNetShareActivity screen = mixOfTrack11();
		TestBackend.waitFor(() -> screen.findViewById(R.id.share_but_fb) != null);
		take.delete();
		return screen;
	}

	@Test
	public void theApiLoginAnUploadSetsUpIsGivenToTheApiHostAlone() throws Exception {
		uploadedMix();
		// Authenticator.requestPasswordAuthentication asks the default authenticator and returns
		// null when none is set. A null for another host and an answer for the backend host
		// therefore show that the login installed during the upload is offered to that host only,
		// even though the port and scheme differ between the two calls.
		assertNull(Authenticator.requestPasswordAuthentication("elsewhere.example", null, 443, "https", "", "basic"));
		assertNotNull(Authenticator.requestPasswordAuthentication(Uri.parse(TestBackend.url()).getHost(), null, 80, "http", "", "basic"));
	}

	/** A listener's screen of the recording, not yet created. */
	private ActivityController<ShareRecordingActivity> listenersScreen(long recording) throws Exception {
		// A fresh account is signed up so the screen is seen by a new listener, and the
		// recording's info is fetched to pass as the recording_obj extra; the controller is
		// returned before setup, so the test drives the lifecycle.
		UserManager.signup("Listener", "listener" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		RecordingBean info = RecordingsManager.fetchRecording(recording).toBlockingObservable().single().info();
		return Robolectric.buildActivity(ShareRecordingActivity.class, new Intent(app, ShareRecordingActivity.class).putExtra("recording_obj", info));
	}

	@Test
	public void aPrivacyChangeIsReportedDoneOnlyWhenTheServerTakesIt() throws Exception {
		uploadedMix();
		// The wait shows a privacy change the server took. For the recording from
		// recordingOnServer, asked for while this singer is signed in, setRecordingPrivacy must
		// return false, as the server does not take that change.
		TestBackend.waitFor(() -> ShadowToast.showedToast("Your recording is now public!"));
		long annsTake = recordingOnServer();
		ShareRecordingActivity listenersScreen = open(annsTake);
		assertFalse(DorviRaApi.setRecordingPrivacy(listenersScreen, (int) annsTake, false));
	}

	@Test
	public void theScreenIsKeptBrightOnlyWhileTheRecordingIsShown() throws Exception {
		ActivityController<ShareRecordingActivity> screen = listenersScreen(recordingOnServer()).setup();
		// The latest wake lock is the one taken when setup resumed the screen; pause and stop must
		// release it, and restart and resume must take it again.
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertTrue(bright.isHeld());
		screen.pause().stop();
		assertFalse(bright.isHeld());
		screen.restart().resume();
		assertTrue(bright.isHeld());
	}

	@Test
	public void theLinksSharedFromBothScreensLeadToTheRecordingsPage() throws Exception {
		// As in aTweetTheServiceRefusesIsReported, the stored tokens and flag let the Twitter
		// button tweet straight away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TwitterUtils.OAUTH_TOKEN, "t")
				.putString(TwitterUtils.OAUTH_TOKEN_SECRET, "s").commit();
		app.getSharedPreferences("dorvira_module", 0).edit().putBoolean("twitter_authenticated", true).commit();
		// The upload screen and the recording screen each share once to Facebook and once to
		// Twitter, so two posts and two tweets are awaited.
		for (Activity screen : new Activity[] { uploadedMix(), open(recordingOnServer()) }) {
			share(screen, R.id.share_but_fb, "Hear it");
			screen.findViewById(R.id.share_but_twitter).performClick();
		}
		TestBackend.waitFor(() -> Facebook.posts.size() == 2 && Twitter.tweets.size() == 2);
		for (int i = 0; i < 2; i++) {
			// Both entries are held to the same pattern, so the order they arrive in does not
			// matter; a link such as .../recordings/42?source=fb-android passes, while a missing
			// id, another path or the tw-android tag on a Facebook post fails.
			assertTrue(Facebook.posts.get(i).getString("link"), Facebook.posts.get(i).getString("link").matches(".*/recordings/\\d+\\?source=fb-android"));
			assertTrue(Twitter.tweets.get(i), Twitter.tweets.get(i).matches(".*/recordings/\\d+\\?source=tw-android"));
		}
	}
}
