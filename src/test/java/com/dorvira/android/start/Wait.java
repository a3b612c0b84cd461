package com.dorvira.android.start;

import android.content.ComponentName;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's requests run on io threads: idle the main looper until they are done (10 s at most). */
final class Wait
{
	static void until(BooleanSupplier done) throws InterruptedException
	{
		boolean finished = done.getAsBoolean();
		for (int i = 0; i < 200 && !finished; i++)
		{
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			finished = done.getAsBoolean();
		}
		assertTrue("timed out", finished);
	}

	/** The next start of the given screen, skipping the starts of other screens. */
	static Intent started(Class<?> screen) throws InterruptedException
	{
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (new ComponentName(RuntimeEnvironment.getApplication(), screen).equals(next.getComponent()))
					return (found[0] = next) != null;
			return false;
		});
		return found[0];
	}
}
