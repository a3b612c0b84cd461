/*
 * Polls with TestBackend.waitFor through the application's queue of started intents, consuming
 * each one and returning the first whose component is the given screen. Intents for other screens
 * are dropped for good, so successive waits must follow start order. The one-element array carries
 * the match out of the lambda.
 */
package com.dorvira.android.start;

import android.content.ComponentName;
import android.content.Intent;

import com.dorvira.android.TestBackend;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the screens the app starts. */
final class Wait
{
	/** The next start of the given screen, skipping the starts of other screens. */
	static Intent started(Class<?> screen) throws InterruptedException
	{
		Intent[] found = new Intent[1];
		TestBackend.waitFor(() -> {
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (new ComponentName(RuntimeEnvironment.getApplication(), screen).equals(next.getComponent()))
					return (found[0] = next) != null;
			return false;
		});
		return found[0];
	}
}
