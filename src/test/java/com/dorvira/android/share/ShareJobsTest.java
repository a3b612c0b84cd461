package com.dorvira.android.share;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvira.android.GCMIntentService;
import com.dorvira.android.activities.PrepareRequestTokenActivity;
import com.dorvira.android.utils.GCMUtilities;
import com.dorvira.android.utils.TwitterUtils;
import com.facebook.android.Facebook;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of sharing, through the real screens against the Facebook and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServices() {
		Twitter.tweets.clear();
		Twitter.failing = false;
		Facebook.posts.clear();
		Facebook.failing = false;
	}

	@After
	public void forgetPush() {
		GCMUtilities.notificationOpened = false;
		GCMUtilities.campaignId = "";
		GCMUtilities.notificationType = null;
		GCMUtilities.recordingId = null;
	}

	/** Runs the main looper until the worker threads have done their part. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void authorisingTwitterKeepsTheTokenAndSendsTheTweet() throws Exception {
		ActivityController<PrepareRequestTokenActivity> screen = Robolectric.buildActivity(
				PrepareRequestTokenActivity.class, new Intent().putExtra("tweet_msg", "Hear my song")).setup();

		await(() -> screen.get().isFinishing());
		assertEquals(Arrays.asList("Hear my song"), Twitter.tweets);
		assertEquals("Tweet sent!", ShadowToast.getTextOfLatestToast());
		assertTrue(TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(app)));
		assertTrue(app.getSharedPreferences("dorvira_module", 0).getBoolean("twitter_authenticated", false));
	}

	@Test
	public void openingARecordingPushOpensTheSplashOnThatRecording() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "recording")
				.putExtra("recording_id", "5").putExtra("campaign_id", "c1").putExtra("message", "Ann sang for you");
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);

		Robolectric.buildActivity(GCMIntentService.NotificationOpenedActivity.class,
				shadowOf(shown.contentIntent).getSavedIntent()).setup();
		assertTrue(GCMUtilities.notificationOpened);
		assertEquals("recording", GCMUtilities.notificationType);
		assertEquals("5", GCMUtilities.recordingId);
		assertEquals("c1", GCMUtilities.campaignId);
		assertEquals("com.dorvira.android.activities.SplashScreenActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
