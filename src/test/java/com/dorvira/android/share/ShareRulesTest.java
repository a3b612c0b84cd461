package com.dorvira.android.share;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvira.android.activities.PrepareRequestTokenActivity;
import com.dorvira.android.utils.TwitterUtils;
import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

import static com.dorvira.android.share.ShareJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the share jobs rest on: what a tweet or post carries, failures reported, pushes routed. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearServices() {
		Twitter.tweets.clear();
		Twitter.failing = false;
		Facebook.posts.clear();
		Facebook.failing = false;
	}

	@Test
	public void aRefusedTwitterAuthorisationIsReportedAndNotRemembered() throws Exception {
		Twitter.failing = true;
		ActivityController<PrepareRequestTokenActivity> screen = Robolectric.buildActivity(
				PrepareRequestTokenActivity.class, new Intent().putExtra("tweet_msg", "Hear my song")).setup();

		await(() -> screen.get().isFinishing());
		assertEquals("Failed to sent Tweet! Please, try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(Twitter.tweets.isEmpty());
		assertFalse(TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(app)));
		assertFalse(app.getSharedPreferences("dorvira_module", 0).getBoolean("twitter_authenticated", false));
	}
}
