package com.dorvira.android;

import android.content.Context;

import backend.BackendServer;

public class TestBackend {
	private static BackendServer sServer;

	public static synchronized String url() {
		if (sServer == null) {
			sServer = BackendServer.start(0);
		}
		return sServer.url();
	}

	public static void pointApp(Context ctx) {
		ctx.getSharedPreferences("dorvira_settings", Context.MODE_PRIVATE).edit().putString("api_url", url()).commit();
	}
}
