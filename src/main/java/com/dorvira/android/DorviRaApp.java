package com.dorvira.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.karaoke.mix.UploadRecordingService;

import java.io.File;
import java.io.Serializable;

public class DorviRaApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		DorviRaEngine.init(this);
	}

	/**
	 * What UploadRecordingService calls when an upload ends. It travels in the service's Intent, so it
	 * keeps no state and reaches the app only through the engine's context.
	 */
	public static UploadRecordingService.Listener uploadListener()
	{
		return new UploadListener();
	}

	private static class UploadListener implements UploadRecordingService.Listener, Serializable
	{
		/**
		 * The temporary recording is no longer needed once it is on the server.
		 */
		@Override
		public void onCompleted(Recording recording, String filename)
		{
			new File(filename).delete();
		}

		/**
		 * The recording stays in place; the upload notification goes and the user is told.
		 */
		@Override
		public void onError(Throwable throwable)
		{
			Context context = DorviRaEngine.engine().context();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			Toast.makeText(context, R.string.upload_err, Toast.LENGTH_LONG).show();
		}
	}
}
