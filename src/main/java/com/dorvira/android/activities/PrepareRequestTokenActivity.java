/*
 * Runs the Twitter authorisation and the tweet on a background task, so the network calls stay off
 * the UI thread, then reports the result in a toast. onCreate starts the task with the message
 * from the launching intent. onPostExecute closes the screen whatever the result.
 */
package com.dorvira.android.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dorvira.android.utils.TwitterUtils;

import twitter4j.Twitter;

/**
 * Authorises the app on Twitter, keeps the access token in the default preferences where
 * TwitterUtils reads it, marks "twitter_authenticated" in "dorvira_module", then sends the
 * "tweet_msg" extra and finishes.
 */
public class PrepareRequestTokenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives a null message, which is passed to sendTweet unchanged.
		new OAuthTask(getIntent().getStringExtra("tweet_msg")).execute();
	}

	private class OAuthTask extends AsyncTask<Void, Void, Boolean> {

		private String msg;

		public OAuthTask(String msg) {
			this.msg = msg;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Twitter twitter = new Twitter(TwitterUtils.CONSUMER_KEY, TwitterUtils.CONSUMER_SECRET);
				Twitter.Token accessToken = twitter.getOAuthAccessToken(twitter.getOAuthRequestToken());

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(PrepareRequestTokenActivity.this);
				// commit writes synchronously, which is acceptable because this runs on the
				// background thread. The token must be stored before sendTweet receives these same
				// preferences.
				prefs.edit().putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken())
						.putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
				// The flag is written only after the token is saved, so it is not set when the
				// token exchange throws.
				getSharedPreferences("dorvira_module", MODE_PRIVATE).edit()
						.putBoolean("twitter_authenticated", true).commit();

				TwitterUtils.sendTweet(prefs, msg);
				return true;
			} catch (Exception e) {
				// Any failure, from the token exchange to the tweet itself, ends here and yields
				// false. The flag may already be set if only the tweet failed.
				Log.e("Twitter", "Authorisation or tweet failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			Toast.makeText(getApplicationContext(),
					sent ? "Tweet sent!" : "Failed to sent Tweet! Please, try again later",
					Toast.LENGTH_LONG).show();
			// Finishing here means the screen always closes once the task ends, even after a
			// failure.
			finish();
		}
	}
}
