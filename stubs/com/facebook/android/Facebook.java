/*
 * Stand-in for the Facebook Android SDK's Facebook object: sign-in and wall posts are answered in
 * memory and never reach a network. authorize grants the session unless a test sets failing (then
 * the sign-in and every post fail); posts keeps the parameters of each wall post, in order.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

	public static final List<Bundle> posts = new ArrayList<Bundle>();
	public static boolean failing = false;

	private String mAccessToken;

	/**
	 * appId is ignored here, while the real constructor throws on a null app id.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (failing) {
			listener.onError("The user denied the app");
		} else {
			mAccessToken = "fb-token-" + System.nanoTime();
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			listener.onComplete(values);
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		return "true";
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (failing || !isSessionValid())
			throw new IOException("OAuthException: no valid session");
		synchronized (posts) {
			posts.add(params);
			// graphPath and httpMethod are ignored here, and the reply id is the post's count in
			// posts.
			return "{\"id\":\"" + posts.size() + "\"}";
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(String error);
	}
}
