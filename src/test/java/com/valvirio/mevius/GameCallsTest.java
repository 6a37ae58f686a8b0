/*
 * Checks the static calls the game's scripts make once MeviusActivity is set up: battery readings
 * from the sticky broadcast, emptying the shader cache, local notifications scheduled with
 * AlarmManager, the achievements reset callback and the tracking calls. Their results are read
 * from the logs Robolectric captures. Each test starts a fresh activity in launch and uses the
 * Application context from RuntimeEnvironment.
 */
package com.valvirio.mevius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** The static calls that the game's scripts make once the activity has started. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private Application app;

    @Before
    public void launch() {
        Robolectric.buildActivity(MeviusActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the last message logged under the tag, or null when nothing is logged yet, so a Poll
     * condition can keep looking instead of failing.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void batteryReadsTheStickyBroadcast() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57);
        app.sendStickyBroadcast(battery);
        assertEquals(2, GetBattery.BatteryState());
        assertEquals(57, GetBattery.BatteryLevel());

        // The old sticky intent is removed first, so the bare one, with no status or level extras,
        // is what GetBattery reads, giving -1.
        app.removeStickyBroadcast(battery);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(-1, GetBattery.BatteryState());
    }

    @Test
    public void shaderCacheIsEmptiedAndOtherFilesStay() throws Exception {
        File cache = new File(app.getCacheDir(), "UnityShaderCache");
        File nested = new File(cache, "gl/shader.bin");
        File other = new File(app.getCacheDir(), "other/keep.bin");
        // Both parent trees must be made, so a nested subdirectory of the cache is covered as well
        // as a file outside it.
        assertTrue(nested.getParentFile().mkdirs() && other.getParentFile().mkdirs());
        assertTrue(nested.createNewFile() && other.createNewFile());

        DeleteCache.execute();

        // The cache directory itself stays and only its contents go, while the file under other is
        // untouched.
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
        assertTrue(other.exists());
    }

    @Test
    public void localNotificationGoesOffAndIsCleared() throws Exception {
        long before = System.currentTimeMillis();
        NotificationApi.createNotification("Stamina", "Your stamina is full", 60000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger time must fall within 5000 ms of before plus 60000, which allows for the
        // time between reading the clock and scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 60000) < 5000);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm's PendingIntent and idling the main looper runs AlarmReceiver, which is
        // what posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Stamina", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Your stamina is full", shadowOf(shown.get(0)).getContentText());
        assertEquals(MeviusActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationApi.clearNotifications();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void clearingCancelsAlarmsThatHaveNotGoneOff() {
        // Two alarms are still pending when clearNotifications runs, and both must be cancelled,
        // not only the notifications already shown.
        NotificationApi.createNotification("Stamina", "Your stamina is full", 60000);
        NotificationApi.createNotification("Event", "The event starts", 120000);
        NotificationApi.clearNotifications();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void achievementsResetTellsTheGameEvenWithoutNetwork() throws Exception {
        AchievementsResetAllApi.postMessage("token");
        // The reply comes later, so the test polls the Unity log until the message line appears.
        Poll.until(() -> "UnitySendMessage(SocialTest, GooglePlayGamesMessage, onPostExecute)".equals(lastLog("Unity")));
    }

    @Test
    public void partyTrackHandsOnTheApplicationContextAndPayment() {
        PartyTrack.start();
        // The start line carries the Application object itself, so its toString is compared; the
        // float 1.5f logs as 1.5.
        assertEquals("start(" + app + ", 0, YOUR_PARTYTRACK_APP_KEY)", lastLog("PartyTrack"));
        PartyTrack.payment("gem100", 1.5f, "JPY", 2);
        assertEquals("payment(gem100, 1.5, JPY, 2)", lastLog("PartyTrack"));
    }
}
