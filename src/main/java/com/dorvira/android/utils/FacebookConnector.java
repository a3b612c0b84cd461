/*
 * Wraps one Facebook session for a screen: login() authorizes it with the stored permissions and
 * reports the outcome through SessionEvents, and postMessageOnWall then posts with that same
 * session.
 */
package com.dorvira.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.IOException;

/**
 * Built by the share screens; the constructor makes no Handler.
 */
public class FacebookConnector {

	private Facebook facebook;
	private Activity activity;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		// Each connector creates its own Facebook object; getFacebook hands out that same
		// instance.
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	/** Login results reach SessionEvents on the thread that called login(), so no handler is kept. */
	public void initHandler() {
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public void login() {
		// Success and error both go to SessionEvents, which tells every waiting listener once and
		// then drops it.
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}

			public void onError(String error) {
				SessionEvents.onLoginError(error);
			}
		});
	}

	public void postMessageOnWall(Bundle params) throws IOException {
		// Posts params to the signed-in user's feed. The response text is not returned, and an
		// IOException reaches the caller.
		facebook.request("me/feed", params, "POST");
	}
}
