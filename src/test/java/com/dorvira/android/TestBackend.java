package com.dorvira.android;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestBackend {
	private static BackendServer sServer;

	public static synchronized String url() {
		if (sServer == null) {
			sServer = BackendServer.start(0);
		}
		return sServer.url();
	}

	/** The method and URI of each API request the backend stand-in was sent, as an access log keeps them. */
	public static List<String> requestLines() {
		url();
		return sServer.requestLines();
	}

	public static void pointApp(Context ctx) {
		ctx.getSharedPreferences("dorvira_settings", Context.MODE_PRIVATE).edit().putString("api_url", url()).commit();
	}

	/** The app's requests run on io threads: runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		boolean holds = condition.getAsBoolean();
		for (int i = 0; i < 200 && !holds; i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			holds = condition.getAsBoolean();
		}
		assertTrue("timed out", holds);
	}
}
