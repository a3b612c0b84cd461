/*
 * Drives the app's sharing flows end to end under Robolectric. Each test creates data on the
 * backend through raw multipart HTTP, opens real activities and clicks their buttons. It then
 * polls with TestBackend.waitFor until the Facebook posts or Twitter tweets lists show the
 * expected entries. The static helpers hold the shared steps and must run in the order the tests
 * use them: clear first, a recording before open, and a Twitter click before authoriseTwitter.
 * Static fields on Twitter, Facebook and GCMUtilities are shared between tests, which is why they
 * are reset around each one.
 */
package com.dorvira.android.share;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorvira.android.GCMIntentService;
import com.dorvira.android.R;
import com.dorvira.android.TestBackend;
import com.dorvira.android.activities.PrepareRequestTokenActivity;
import com.dorvira.android.activities.SettingsActivity;
import com.dorvira.android.activities.ShareRecordingActivity;
import com.dorvira.android.activities.SocialNetShareActivity;
import com.dorvira.android.activities.SplashScreenActivity;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.db.controllers.TrackBDD;
import com.dorvira.android.db.models.OldTrack;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.recording.RecordingsManager;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.GCMUtilities;
import com.dorvira.android.utils.TwitterUtils;
import com.facebook.android.Facebook;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of sharing, through the real screens against the Facebook and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * Robolectric's application, used for preferences, the notification service and inspecting
	 * activities started anywhere in the app.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServices() {
		clear();
	}

	/** Points the app at the backend stand-in and empties the Facebook and Twitter stand-ins. */
	static void clear() {
		TestBackend.pointApp(RuntimeEnvironment.getApplication());
		// Every media source gets a 3000 ms duration and no preparation delay, so screens that
		// load audio get a player with a known length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The recorded lists and failing flags are static, so they are emptied here; otherwise an
		// earlier test's entries would spoil later checks such as posts.size() == 1.
		Twitter.tweets.clear();
		Twitter.failing = false;
		Facebook.posts.clear();
		Facebook.failing = false;
	}

	@After
	public void forgetPush() {
		// The push test fills these static fields through the service, and they would otherwise
		// carry into whichever test runs next.
		GCMUtilities.notificationOpened = false;
		GCMUtilities.campaignId = "";
		GCMUtilities.notificationType = null;
		GCMUtilities.recordingId = null;
	}

	/** A public take of track 11 by a new singer, uploaded straight to the backend stand-in. */
	static long recordingOnServer() throws Exception {
		// System.nanoTime() in the email makes every signup unique, so repeated calls never
		// collide on an existing address. The token from the returned JSON is then passed as
		// user_token.
		JSONObject singer = new JSONObject(http("/users?user%5Bname%5D=Ann&user%5Bpassword%5D=secret&user%5Bemail%5D=ann"
				+ System.nanoTime() + "%40example.com"));
		// The upload for track 11 answers with JSON whose id is the new recording's id.
		return new JSONObject(http("/recordings?track_id=11&user_token=" + singer.getString("token"))).getLong("id");
	}

	/**
	 * Every call is a POST carrying the same multipart body with a small binary part named data,
	 * even the signup. The api_key is appended with '&', so pathAndQuery must already contain '?'.
	 * An error status makes getInputStream throw, which fails the test.
	 */
	private static String http(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.url() + pathAndQuery + "&api_key=dorvira-android-key").openConnection();
		HttpEntity take = MultipartEntityBuilder.create().addBinaryBody("data", "sung".getBytes(), ContentType.DEFAULT_BINARY, "take.aac").build();
		c.setDoOutput(true);
		// The entity's content type carries the multipart boundary, which the server needs to
		// split the body into parts.
		c.setRequestProperty("Content-Type", take.getContentType().getValue());
		take.writeTo(c.getOutputStream());
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/** The recording's screen, once its Facebook connector (made on a worker thread) is there. */
	static ShareRecordingActivity open(long recording) throws Exception {
		// Signs up a fresh listener, blocking until the single result arrives, so a user exists on
		// the app's side before the screen opens.
		UserManager.signup("Listener", "listener" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
		// The screen reads the fetched bean from the recording_obj extra.
		RecordingBean info = RecordingsManager.fetchRecording(recording).toBlockingObservable().single().info();
		ShareRecordingActivity screen = Robolectric.buildActivity(ShareRecordingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareRecordingActivity.class).putExtra("recording_obj", info)).setup().get();
		// The connector is private and set from a worker thread, so it is read by reflection. The
		// poll treats an access failure as not ready yet.
		java.lang.reflect.Field connector = ShareRecordingActivity.class.getDeclaredField("facebookConnector");
		connector.setAccessible(true);
		TestBackend.waitFor(() -> { try { return connector.get(screen) != null; } catch (IllegalAccessException e) { return false; } });
		return screen;
	}

	/**
	 * Types the message first, because the share button reads the share_msg field when clicked.
	 */
	static void share(Activity screen, int button, String message) {
		((EditText) screen.findViewById(R.id.share_msg)).setText(message);
		screen.findViewById(button).performClick();
	}

	/** The legacy upload screen on a mix of track 11, which it finds in the old layer's tracks table. */
	static SocialNetShareActivity mixOfTrack11() {
		// Catalogue id 11 matches the track_id extra below, which is how the legacy screen finds
		// this row. The cover and preview URLs are left empty.
		OldTrack track = new OldTrack();
		track.setArtistName("Ann Lee");
		track.setSongTitle("Glass Harbour");
		track.setStatus("free");
		track.setCoverUrl("");
		track.setPreviewUrl("");
		track.setCatalogue_id(11);
		TrackBDD tracks = new TrackBDD(RuntimeEnvironment.getApplication());
		// The table must be opened before the insert and closed after it.
		tracks.open();
		tracks.insertTrack(track);
		tracks.close();
		return Robolectric.buildActivity(SocialNetShareActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SocialNetShareActivity.class).putExtra("track_id", 11L)).setup().get();
	}

	/** Runs the Twitter authorisation the screen started, as the user would see it through. */
	static void authoriseTwitter(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each authorisation consumes
		// exactly one started screen. That screen is then run with the same intent until it
		// finishes.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<PrepareRequestTokenActivity> twitter = Robolectric.buildActivity(PrepareRequestTokenActivity.class, started).setup();
		TestBackend.waitFor(() -> twitter.get().isFinishing());
	}

	@Test
	public void authorisingTwitterKeepsTheTokenAndSendsTheTweet() throws Exception {
		// Started directly with a tweet_msg extra; the authorisation screen itself sends that text
		// once it is authorised.
		ActivityController<PrepareRequestTokenActivity> screen = Robolectric.buildActivity(
				PrepareRequestTokenActivity.class, new Intent().putExtra("tweet_msg", "Hear my song")).setup();

		TestBackend.waitFor(() -> screen.get().isFinishing());
		assertEquals(Arrays.asList("Hear my song"), Twitter.tweets);
		assertEquals("Tweet sent!", ShadowToast.getTextOfLatestToast());
		// The token is kept in two places, the default preferences checked by TwitterUtils and a
		// flag in the dorvira_module preferences, and both are asserted.
		assertTrue(TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(app)));
		assertTrue(app.getSharedPreferences("dorvira_module", 0).getBoolean("twitter_authenticated", false));
	}

	@Test
	public void aRecordingIsSharedOnFacebookAndTwitter() throws Exception {
		long id = recordingOnServer();
		ShareRecordingActivity screen = open(id);
		((EditText) screen.findViewById(R.id.share_msg)).setText("What a voice");

		screen.findViewById(R.id.share_but_fb).performClick();
		TestBackend.waitFor(() -> Facebook.posts.size() == 1);
		Bundle post = Facebook.posts.get(0);
		assertEquals("What a voice", post.getString("message"));
		// The message is passed through unchanged, and the link must point at this recording's id.
		assertTrue(post.getString("link"), post.getString("link").contains("/recordings/" + id));
		TestBackend.waitFor(() -> "Facebook updated!".equals(ShadowToast.getTextOfLatestToast()));

		// The first click only starts authorisation, and the authorisation screen sends the tweet
		// itself. The second click, now with a kept token, sends it again, so two identical tweets
		// are expected.
		screen.findViewById(R.id.share_but_twitter).performClick();
		authoriseTwitter(screen);
		screen.findViewById(R.id.share_but_twitter).performClick();
		TestBackend.waitFor(() -> Twitter.tweets.size() == 2);
		assertEquals(Twitter.tweets.get(0), Twitter.tweets.get(1));
		assertTrue(Twitter.tweets.get(0), Twitter.tweets.get(0).contains("/recordings/" + id));
	}

	@Test
	public void theAppIsSharedOnFacebookAndTwitterFromAScreensShareButton() throws Exception {
		ShareRecordingActivity screen = open(recordingOnServer());

		screen.findViewById(R.id.share_app).performClick();
		// Item 2 of the share dialog posts on Facebook. The message is the app's https link rather
		// than a recording link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestBackend.waitFor(() -> Facebook.posts.size() == 1);
		assertTrue(Facebook.posts.get(0).getString("message").startsWith("https://"));

		screen.findViewById(R.id.share_app).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// The Twitter choice starts authorisation asynchronously, so the test peeks without
		// consuming until something is started. Only the authorisation screen tweets here, hence
		// one tweet.
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		authoriseTwitter(screen);
		assertEquals(1, Twitter.tweets.size());
		assertTrue(Twitter.tweets.get(0).contains("Karaoke by DorviRa"));
	}

	@Test
	public void openingARecordingPushOpensThatRecording() throws Exception {
		long id = recordingOnServer();
		// A GCM receive intent of type recording; the recording id travels as a string, as push
		// extras do.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "recording")
				.putExtra("recording_id", "" + id).putExtra("campaign_id", "c1").putExtra("message", "Ann sang for you");
		// onHandleIntent is called directly, so the notification is posted before the next line
		// reads the first one.
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);

		// The notification's saved intent opens NotificationOpenedActivity, which starts the
		// splash screen. The splash then starts the recording screen later, so the wait only peeks
		// and leaves the intent in place for getNextStartedActivity.
		Robolectric.buildActivity(GCMIntentService.NotificationOpenedActivity.class,
				shadowOf(shown.contentIntent).getSavedIntent()).setup();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();

		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				&& ShareRecordingActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
		RecordingBean opened = (RecordingBean) shadowOf(app).getNextStartedActivity().getSerializableExtra("recording_obj");
		assertEquals(id, opened.id());
	}

	@Test
	public void aMixIsUploadedAfterLoggingInAndSharedOnFacebookAndTwitter() throws Exception {
		// The legacy screen uploads this fixed file. It is written before the screen opens and
		// removed in finally even when an assertion fails.
		File take = new File("/sdcard/DorviRa/Recordings/LatestRecording.mp3");
		take.getParentFile().mkdirs();
		Files.write(take.toPath(), "sung".getBytes());
		// Clearing the engine's preferences drops any saved login, so the screen first asks for
		// SettingsActivity with request code 1.
		DorviRaEngine.engine().sharedPreferences().edit().clear().commit();
		try {
			SocialNetShareActivity screen = mixOfTrack11();
			IntentForResult logIn = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(SettingsActivity.class.getName(), logIn.intent.getComponent().getClassName());
			assertEquals(1, logIn.requestCode);
			UserManager.signup("Bob", "bob" + System.nanoTime() + "@example.com", "secret", null).toBlockingObservable().single();
			// After signup, an OK result stands for returning from settings. The screen then
			// uploads and builds its share buttons, which the wait polls for.
			shadowOf(screen).receiveResult(logIn.intent, Activity.RESULT_OK, new Intent());
			TestBackend.waitFor(() -> screen.findViewById(R.id.share_but_fb) != null);

			share(screen, R.id.share_but_fb, "My take");
			TestBackend.waitFor(() -> Facebook.posts.size() == 1);
			// The posted link must be a numeric recording id followed by the fb-android source
			// parameter.
			assertTrue(Facebook.posts.get(0).getString("link"), Facebook.posts.get(0).getString("link").matches(".*/recordings/\\d+\\?source=fb-android"));
			screen.findViewById(R.id.share_but_twitter).performClick();
			authoriseTwitter(screen);
			screen.findViewById(R.id.share_but_twitter).performClick();
			TestBackend.waitFor(() -> Twitter.tweets.size() == 2);
			TestBackend.waitFor(() -> ShadowToast.showedToast("Tweet sent!"));
			// After the success toast, the pause and looper drain let any late failure toast or
			// dialog appear before the checks that none was shown.
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
			assertFalse(ShadowToast.showedToast("Failed to sent Tweet! Please, try again later"));
			assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			take.delete();
		}
	}
}
