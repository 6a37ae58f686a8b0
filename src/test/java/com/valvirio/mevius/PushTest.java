/*
 * Follows cloud messages from registration to notification. Registration goes through
 * MeviusActivity with its result polled, and messages are broadcast to GcmBroadcastReceiver, which
 * starts GcmIntentService. The job path runs through GcmJobService. Extras keyed by TITLE and
 * MESSAGE supply a notification's title and text, which are read back from Robolectric's
 * NotificationManager.
 */
package com.valvirio.mevius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String TITLE = "com.valvirio.mevius.TITLE";
    private static final String MESSAGE = "com.valvirio.mevius.MESSAGE";

    private Application app;
    private MeviusActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MeviusActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a registration for the sender and returns the stored id once the flag drops.
     */
    private String register(String senderId) throws Exception {
        activity.registerCloudMessaging(senderId);
        Poll.until(() -> !activity.isRegisteringCloudMessaging());
        return activity.getCloudMessagingRegistrationId();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registrationIsStoredPerVersionCode() throws Exception {
        // The first registration fails, leaving no id and the exception's text as the error; a
        // later success clears that error.
        assertNull(register(""));
        assertEquals("java.io.IOException: INVALID_SENDER", activity.getCloudMessagingError());

        String id = register("1234");
        assertNotNull(id);
        assertNull(activity.getCloudMessagingError());

        // With an id already stored for this sender and version, the call finishes at once, so the
        // flag is already false and the same id returns.
        activity.registerCloudMessaging("1234");
        assertFalse(activity.isRegisteringCloudMessaging());
        assertEquals(id, activity.getCloudMessagingRegistrationId());

        // Raising the package's versionCode to 2 makes the stored id stale, so registering again
        // yields a new one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        String renewed = register("1234");
        assertNotNull(renewed);
        assertNotEquals(id, renewed);
    }

    private void deliver(Intent message) {
        // The RECEIVE action and the package's category route the ordered broadcast to
        // GcmBroadcastReceiver, and idling the main looper delivers it. The started service intent
        // is then run through GcmIntentService by hand.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    @Test
    public void cloudMessageBecomesANotification() {
        deliver(new Intent().putExtra(TITLE, "Event").putExtra(MESSAGE, "Starts now"));
        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        assertEquals("Event", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Starts now", shadowOf(shown.get(0)).getContentText());
        assertEquals(MeviusActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messagesWithoutTextOrDeletedGiveNone() {
        deliver(new Intent().putExtra(TITLE, "Event"));
        // A message with a title but no text, and one marked deleted_messages even with both, each
        // post nothing.
        deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra(TITLE, "a").putExtra(MESSAGE, "b"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void jobShowsTheNotificationAndFinishes() throws Exception {
        GcmJobService service = Robolectric.buildService(GcmJobService.class).create().get();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(TITLE, "Event");
        extras.putString(MESSAGE, "Starts now");
        // Job id 1 carries the title and text as extras; onStartJob returning true means the work
        // goes on after it returns, so the test polls until the job reports finished.
        JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false,
                null, null, null);

        assertTrue(service.onStartJob(params));
        Poll.until(() -> shadowOf(service).getIsJobFinished());
        assertEquals("Event", shadowOf(shown().get(0)).getContentTitle());
    }
}
