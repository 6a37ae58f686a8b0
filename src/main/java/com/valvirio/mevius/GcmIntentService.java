/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. Send-error
 * and deleted-message types are only logged. A normal message that has both title and message
 * extras becomes a notification through sendNotification, which opens MeviusActivity on tap. Every
 * path, empty extras included, ends by calling GcmBroadcastReceiver.completeWakefulIntent with the
 * same intent.
 */
package com.valvirio.mevius;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);
		// Classifies the intent as a send error, a server-side deletion or an ordinary message;
		// other types fall through unhandled.
		final String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.d(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG, "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				final String title = extras
						.getString("com.valvirio.mevius.TITLE");
				final String msg = extras
						.getString("com.valvirio.mevius.MESSAGE");
				// Messages that lack either extra are logged but get no notification.
				if (title != null && msg != null) {
					sendNotification(this, title, msg);
				}
				Log.d(TAG, "Received: " + extras.toString());
			}
		}

		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	static void sendNotification(Context context, String title, String msg) {
		final NotificationManager notifyMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id scheme as AlarmReceiver, so an identical title and message reuse one
		// notification slot.
		final int id = title.hashCode() ^ msg.hashCode();

		final Bitmap largeIcon = IconUtilities.getLargeIcon(context);

		// Uses request code 0 with no flags, so the tap intent of every notification resolves to
		// the same PendingIntent for MeviusActivity.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MeviusActivity.class), 0);

		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setAutoCancel(true)
				.setSmallIcon(IconUtilities.getIconId(context))
				.setContentTitle(title).setContentText(msg);
		if (largeIcon != null) {
			mBuilder.setLargeIcon(largeIcon);
		}

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		mBuilder.setContentIntent(contentIntent);

		notifyMan.notify(id, mBuilder.build());
	}
}
