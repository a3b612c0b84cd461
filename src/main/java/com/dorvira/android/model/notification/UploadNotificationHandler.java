/*
 * Posts an ongoing upload notification under the track id and moves its progress bar as bytes are
 * reported. showUploadNotification must run before updateProgress, because it creates the builder
 * that every update reuses. Updates are skipped while the whole percentage is unchanged.
 */
package com.dorvira.android.model.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;

/**
 * The notification of one recording's upload, shown under the track's id, with the share of bytes sent.
 */
public class UploadNotificationHandler
{
	private static final String kChannelId = "uploads";

	private final Context mContext;
	private final NotificationManager mManager;
	private Notification.Builder mBuilder;
	private int mId;
	/**
	 * -1 never equals a computed percentage, so the first update always posts.
	 */
	private int mPercent = -1;

	public UploadNotificationHandler(Context context)
	{
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void showUploadNotification(long trackId)
	{
		// The long id is cast to int, so the notification id keeps only its low 32 bits.
		mId = (int) trackId;
		mBuilder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.icon_notif)
				.setContentTitle(DorviRaEngine.engine().appName())
				.setContentText("Uploading recording")
				.setOngoing(true)
				.setProgress(100, 0, false);
		// Channels exist only from Android O onward. Creating a channel that already exists leaves
		// it as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			mManager.createNotificationChannel(new NotificationChannel(kChannelId, "Uploads", NotificationManager.IMPORTANCE_LOW));
			mBuilder.setChannelId(kChannelId);
		}
		mManager.notify(mId, mBuilder.build());
	}

	/**
	 * Updates the notification only when the whole percentage changes; once all bytes are sent it can be dismissed.
	 */
	public void updateProgress(long sent, long total)
	{
		// Integer percentage: 512 of 2048 bytes gives 25. A total of 0 or less shows 0.
		int percent = total > 0 ? (int) (sent * 100 / total) : 0;
		if (percent == mPercent)
			return;
		mPercent = percent;
		// At 100 the bar is removed and the notification stops being ongoing, so the user can
		// dismiss it.
		if (percent < 100)
			mBuilder.setProgress(100, percent, false);
		else
			mBuilder.setProgress(0, 0, false).setOngoing(false).setContentText("Recording sent");
		mManager.notify(mId, mBuilder.build());
	}
}
