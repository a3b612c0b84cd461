/*
 * Stand-in for Google Cloud Messaging's GCMBaseIntentService: GCM's receiver hands each push
 * (action com.google.android.c2dm.intent.RECEIVE, its data as extras) to this service, which gives
 * it to onMessage on a worker thread. No push service is reached; a test starts the service with
 * such an intent.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		// Only RECEIVE is handled, while the real service also delivers registration results and
		// errors.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			onMessage(getApplicationContext(), intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
