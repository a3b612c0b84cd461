/*
 * Static registry that links FacebookConnector's login callbacks to the screens waiting on them:
 * listeners are added before login, and onLoginSuccess or onLoginError hands each one its single
 * result.
 */
package com.dorvira.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners wait for the outcome of one Facebook login: each is told once and then dropped, so a
 * later login does not repeat an earlier screen's pending post.
 */
public class SessionEvents {

	private static final List<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : takeListeners())
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : takeListeners())
			listener.onAuthFail(error);
	}

	/**
	 * Copies and clears the list under the class lock, and the callers then notify outside the
	 * lock. A listener that adds another during its callback therefore queues it for the next
	 * login. A listener added twice is told twice.
	 */
	private static synchronized List<AuthListener> takeListeners() {
		List<AuthListener> listeners = new ArrayList<AuthListener>(mAuthListeners);
		mAuthListeners.clear();
		return listeners;
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
