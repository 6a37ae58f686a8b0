/*
 * Schedules local notifications with AlarmManager broadcasts to AlarmReceiver, and cancels them
 * all again. Each alarm is told apart by a data URI built from a hash of its title and message.
 * The hashes are saved in private shared preferences so that clearNotifications can rebuild
 * matching PendingIntents and cancel them. Both methods use UnityPlayer.currentActivity as their
 * context.
 */
package com.valvirio.mevius;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

public class NotificationApi {
  /**
   * Used both as the preferences file name and as the key of the hash set inside it.
   */
  private static final String SCHEDULED = "com.valvirio.mevius.SCHEDULED_NOTIFICATIONS";

  public static void clearNotifications() {
    Activity activity = UnityPlayer.currentActivity;

    Intent alarmIntent = new Intent(activity, AlarmReceiver.class);

    AlarmManager alarmMan = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    SharedPreferences prefs = activity.getSharedPreferences(SCHEDULED, Context.MODE_PRIVATE);
    // Each alarm is cancelled through the data URI that createNotification gave it.
    for (String hash : prefs.getStringSet(SCHEDULED, new HashSet<String>())) {
      alarmIntent.setData(Uri.fromParts("mevius-notify", hash, null));
      // Request code 0 is shared by all alarms; since intent matching compares data but not
      // extras, the data URI alone makes this PendingIntent match the one made when the alarm was
      // scheduled.
      PendingIntent pendIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      alarmMan.cancel(pendIntent);
    }
    prefs.edit().remove(SCHEDULED).apply();
    
    NotificationManager notifyMan = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Also removes notifications that are already shown, not just pending alarms.
    notifyMan.cancelAll();
  }

  public static void createNotification(String title, String msg, int wait) {
    Activity activity = UnityPlayer.currentActivity;

    // Example: title "A" and message "B" give the same hash as title "B" and message "A", so both
    // share one alarm slot, and the later call replaces the earlier alarm and its extras.
    int hash = title.hashCode() ^ msg.hashCode();
    // The hash is kept, as the alarm outlives the process, so that clearNotifications can cancel it.
    SharedPreferences prefs = activity.getSharedPreferences(SCHEDULED, Context.MODE_PRIVATE);
    // Copied because the set returned by getStringSet must not be modified in place.
    Set<String> scheduled = new HashSet<String>(prefs.getStringSet(SCHEDULED, new HashSet<String>()));
    scheduled.add(String.valueOf(hash));
    prefs.edit().putStringSet(SCHEDULED, scheduled).apply();

    Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
    alarmIntent.setData(Uri.fromParts("mevius-notify", String.valueOf(hash), null));
    alarmIntent.putExtra("com.valvirio.mevius.TITLE", title);
    alarmIntent.putExtra("com.valvirio.mevius.MESSAGE", msg);

    PendingIntent pendIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    AlarmManager alarmMan = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    // wait is in milliseconds from now on the wall clock; RTC alarms do not wake a sleeping device
    // and are delivered when it next wakes.
    alarmMan.set(AlarmManager.RTC, System.currentTimeMillis() + wait, pendIntent);
  }
}
