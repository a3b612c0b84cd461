/*
 * Points the app under test at a local HTTP server and helps tests wait for the app's asynchronous
 * work. url starts one shared BackendServer on first use. pointApp and pointAppAt write a server
 * address into the settings from which the app reads its API URL. waitFor pumps the main looper
 * while the app's background requests finish.
 */
package com.dorvira.android;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestBackend {
	private static BackendServer sServer;

	public static synchronized String url() {
		// Synchronized, so concurrent first calls start only one server; every later call returns
		// the same URL for the rest of the run.
		if (sServer == null) {
			sServer = BackendServer.start(0);
		}
		return sServer.url();
	}

	/** The method and URI of each API request the backend stand-in was sent, as an access log keeps them. */
	public static List<String> requestLines() {
		// Makes sure the server exists before asking it for its log.
		url();
		return sServer.requestLines();
	}

	public static void pointApp(Context ctx) {
		// commit writes synchronously, so the app sees the new URL as soon as this returns.
		ctx.getSharedPreferences("dorvira_settings", Context.MODE_PRIVATE).edit().putString("api_url", url()).commit();
	}

	/** A server on loopback giving every request the same answer, or none at all for status 0; the app is pointed at it. */
	public static HttpServer pointAppAt(Context ctx, int status, String body) throws IOException {
		// Port 0 lets the system pick a free port, which getAddress reads back below; backlog 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// With status 0 the exchange is left open and never answered, so the app's request
			// gets no response.
			if (status == 0) return;
			byte[] bytes = body.getBytes(UTF_8);
			// An empty body gives length 0, which HttpServer treats as a chunked body of any
			// length; closing the exchange still ends it with no bytes.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ctx.getSharedPreferences("dorvira_settings", Context.MODE_PRIVATE).edit().putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		// Returned so the caller can stop it; nothing here stops it.
		return server;
	}

	/** The app's requests run on io threads: runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		boolean holds = condition.getAsBoolean();
		// The condition is checked once before waiting, so one that already holds costs nothing.
		// Each round sleeps 50 ms of real time for the io threads, idles the looper for 50 ms of
		// its clock, and checks again. The 200 rounds bound the wait.
		for (int i = 0; i < 200 && !holds; i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			holds = condition.getAsBoolean();
		}
		assertTrue("timed out", holds);
	}
}
