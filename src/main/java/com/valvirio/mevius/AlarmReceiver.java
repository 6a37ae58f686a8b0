/*
 * Turns a broadcast that carries a title and a message into a notification that dismisses on tap
 * and opens MeviusActivity, built much like GcmIntentService.sendNotification.
 */
package com.valvirio.mevius;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		// Both extras must be present, since their hash codes are taken below.
		final String title = extras.getString("com.valvirio.mevius.TITLE");
		final String msg = extras.getString("com.valvirio.mevius.MESSAGE");
		// The same title and message give the same id, so a repeat replaces the earlier
		// notification instead of stacking; a title equal to its message yields id 0.
		final int id = title.hashCode() ^ msg.hashCode();

		final Bitmap largeIcon = IconUtilities.getLargeIcon(context);

		final NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setAutoCancel(true);
		nb.setSmallIcon(IconUtilities.getIconId(context));
		nb.setTicker(title);
		nb.setContentTitle(title);
		nb.setContentText(msg);
		// Skipped when no app_icon drawable exists and getLargeIcon returns null.
		if (largeIcon != null) {
			nb.setLargeIcon(largeIcon);
		}
		nb.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		final Intent nextIntent = new Intent(context, MeviusActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, nextIntent, 0);
		nb.setContentIntent(contentIntent);

		final NotificationManager notifyMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMan.notify(id, nb.build());
	}

}
