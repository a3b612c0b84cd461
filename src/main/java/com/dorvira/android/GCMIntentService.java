package com.dorvira.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dorvira.android.utils.GCMUtilities;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Shows each push as a notification. Opening it sets GCMUtilities from the push's "type",
 * "recording_id" and "campaign_id", and the splash then opens what the push points to.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String kChannelId = "pushes";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon_notif)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0,
						new Intent(context, NotificationOpenedActivity.class).putExtras(intent),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(kChannelId, "News", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(kChannelId);
		}
		manager.notify(0, builder.build());
	}

	public static class NotificationOpenedActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GCMUtilities.notificationOpened = true;
			GCMUtilities.campaignId = getIntent().getStringExtra("campaign_id");
			GCMUtilities.notificationType = getIntent().getStringExtra("type");
			GCMUtilities.recordingId = getIntent().getStringExtra("recording_id");
			startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
			finish();
		}
	}
}
