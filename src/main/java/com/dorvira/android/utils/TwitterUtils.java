/*
 * Posts a tweet with twitter4j, signed with the app's consumer credentials and an access token
 * pair read from SharedPreferences under OAUTH_TOKEN and OAUTH_TOKEN_SECRET.
 */
package com.dorvira.android.utils;

import android.content.SharedPreferences;

import twitter4j.Twitter;

/**
 * The access token PrepareRequestTokenActivity stores in the given preferences signs every tweet.
 */
public class TwitterUtils {

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String OAUTH_TOKEN = "twitter_oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";

	public static boolean isAuthenticated(SharedPreferences prefs) {
		// Checks only that a token is stored, not its secret and not whether it still works.
		return prefs.getString(OAUTH_TOKEN, null) != null;
	}

	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		Twitter twitter = new Twitter(CONSUMER_KEY, CONSUMER_SECRET);
		// A missing preference reads as an empty string here rather than null. Any failure of
		// updateStatus reaches the caller as an exception.
		twitter.setOAuthAccessToken(new Twitter.Token(prefs.getString(OAUTH_TOKEN, ""),
				prefs.getString(OAUTH_TOKEN_SECRET, "")));
		twitter.updateStatus(msg);
	}
}
