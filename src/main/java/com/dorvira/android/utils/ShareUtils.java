/*
 * Offers sharing through SMS, email, a Google+ share page, Facebook and Twitter. The SMS, email
 * and Google+ paths just start an activity. The Facebook and Twitter paths keep their state in
 * static fields (context, message, connector, dialog), do network work on plain threads and show
 * results through Handlers, so a second share started before the first finishes overwrites that
 * state. The Handlers use the no-argument constructor and so bind to the Looper of the thread that
 * first loads this class, which therefore has to be the main thread.
 */
package com.dorvira.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dorvira.android.activities.PrepareRequestTokenActivity;

import org.apache.commons.lang.StringUtils;

public class ShareUtils {
	private static final String FACEBOOK_PERMISSION = "publish_stream";

	private static FacebookConnector facebookConnector;
	private static Context myContext;
	private static String myTwitterMsg;

	private static ProgressDialog progressDialog;

	/**
	 * Runs once the background check at 465 finishes: it closes the dialog, then either sends the
	 * tweet or opens the token activity with the message so it can be sent after login.
	 */
	private static Handler handlerLoadingTwitter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (isAuthenticatedToTwitter) {
				sendTweet();
			} else {
				Intent i = new Intent(myContext, PrepareRequestTokenActivity.class);
				i.putExtra("tweet_msg", myTwitterMsg);
				myContext.startActivity(i);
			}
		}
	};

	/**
	 * Posted to a Handler after a successful post so the toast runs on that Handler's thread, not
	 * the worker.
	 */
	private static final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(myContext, "Facebook updated!", Toast.LENGTH_LONG).show();
		}
	};

	private static final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(myContext, "Tweet sent!", Toast.LENGTH_LONG).show();
		}
	};

	private static final Handler mFacebookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(myContext, "Facebook updated!", Toast.LENGTH_LONG).show();
		}
	};

	private static final Handler mTwitterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(myContext, "Tweet sent!", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Written by the worker thread in shareByTwitter and read by handlerLoadingTwitter after the
	 * message it sends.
	 */
	private static boolean isAuthenticatedToTwitter = false;

	public static void shareBySms(Context context, String message) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		// A bare sms: URI opens the messaging app with the body filled in and no recipient.
		sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		context.startActivity(sendIntent);
	}

	public static void shareByEmail(Context context, String subject, String message)
			throws IllegalArgumentException {

		if (subject == null || message == null)
			throw new IllegalArgumentException("The parameters should not be null");

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		// The chooser lets the user pick the mail app rather than launching one directly.
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public static void shareByFacebook(Activity activity, String msg, String title, String urls) {

		Log.d("FB", String.valueOf(msg));

		myContext = activity;

		// The connector is stored even when the message turns out empty, so facebookCallback can
		// still forward to it.
		facebookConnector = new FacebookConnector("FACEBOOK_APP_ID_PLACEHOLDER", activity, activity,
				new String[] {
					FACEBOOK_PERMISSION
				});

		// isEmpty is true for both null and "", which get the toast instead of a post.
		if (!StringUtils.isEmpty(msg))
			postToWall(msg, title, urls);
		else
			Toast.makeText(activity, "Please enter a message first.", Toast.LENGTH_LONG).show();

	}

	public static void shareByTwitter(Context context, String twitterMsg) {

		if (!StringUtils.isEmpty(twitterMsg)) {

			myTwitterMsg = twitterMsg;

			myContext = context;

			// Indeterminate and not cancelable, so it stays up until handlerLoadingTwitter
			// dismisses it.
			progressDialog = ProgressDialog.show(context, "Authentication...",
					"Authentication to Twitter...", true, false);

			// Reads the preferences and checks authentication off the main thread, then hands the
			// result back through the handler.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					SharedPreferences mTwitterPrefs = PreferenceManager
							.getDefaultSharedPreferences(myContext);
					isAuthenticatedToTwitter = TwitterUtils
							.isAuthenticated(mTwitterPrefs);
					handlerLoadingTwitter.sendEmptyMessage(0);

				}
			});
			thread.start();

		} else
			Toast.makeText(context, "Please enter a message first.", Toast.LENGTH_LONG)
					.show();

	}

	public static void shareWithGooglePlus(Context context) {
		// Always shares the app's site address, never the user's message.
		String shareUrl = "https://plus.google.com/share?url=http://www.karaoke-app.example";
		Uri uri = Uri.parse(shareUrl);
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	private static void postToWall(String message, String title, String urls) {

		final Bundle params = new Bundle();
		// The urls argument goes in "message" and the user's text in "description".
		params.putString("message", urls);
		params.putString("name", "Karaoke By Stagebox");
		params.putString("description", message);

		params.putString("link", "https://www.karaoke-app.example/?source=tw-android");
		params.putString("picture",
				"http://media.karaoke-app.example/partners/shared/recordings/recording.png");
		// With a valid session the post starts at once. Otherwise the listener is registered
		// before login() so that a successful login triggers the post.
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread(params);
		} else {
			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
				public void onAuthSucceed() {
					postMessageInThread(params);
				}

				public void onAuthFail(String error) {
					Log.d("FB ERROR", error);
				}
			};
			SessionEvents.addAuthListener(listener);
			facebookConnector.login();
		}

	}

	/**
	 * Sends with the stored message and reports success or failure by posting to mTwitterHandler,
	 * because toasts must be shown from that thread.
	 */
	private static void sendTweet() {
		Thread t = new Thread() {
			public void run() {
				try {
					SharedPreferences mTwitterPrefs = PreferenceManager
							.getDefaultSharedPreferences(myContext);

					TwitterUtils.sendTweet(mTwitterPrefs, myTwitterMsg);
					mTwitterHandler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					// Toasts must be shown from the main thread
					mTwitterHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(myContext,
									"Failed to sent Tweet! Please, try again later",
									Toast.LENGTH_LONG).show();
						}
					});
					ex.printStackTrace();
				}
			}
		};
		t.start();

	}

	/**
	 * A failure here is only logged; unlike the tweet path, the user sees no toast.
	 */
	private static void postMessageInThread(final Bundle msg) {
		Thread t = new Thread() {
			public void run() {
				try {
					facebookConnector.postMessageOnWall(msg);
					mFacebookHandler.post(mUpdateFacebookNotification);
				} catch (Exception e) {
					Log.d("FB ERROR", e.toString());
				}
			}
		};
		t.start();
	}

	/**
	 * This must be forwarded from the activity's onActivityResult. Until shareByFacebook has set
	 * facebookConnector (the user picked another choice) there is nothing to forward to.
	 */
	public static void facebookCallback(int requestCode, int resultCode, Intent data) {
		if (facebookConnector != null)
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

}
