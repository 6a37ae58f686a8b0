/*
 * Checks what MeviusActivity sets up on start: a full-screen window whose content is the focused
 * player, and a shown dialog about Google Play services. It also checks two of the activity's
 * pending requests, Android permissions and the advertising id.
 */
package com.valvirio.mevius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeviusActivityTest {
    private MeviusActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MeviusActivity.class).setup().get();
    }

    @Test
    public void startShowsThePlayerFullScreenAndThePlayServicesDialog() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.isFocused());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionsRequestIsPendingUntilAndroidAnswers() {
        // A comma-separated list makes one request of two permissions; a second request made while
        // it is pending returns false and sends nothing.
        assertTrue(activity.requestAndroidPermissions("android.permission.CAMERA,android.permission.RECORD_AUDIO"));
        assertTrue(activity.isRequestingAndroidPermissions());
        assertFalse(activity.requestAndroidPermissions("android.permission.CAMERA"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // Answering with the request's own code, one permission denied and one granted, clears the
        // pending flag and leaves 2 as the result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(2, activity.getRequestAndroidPermissionsResult());
        assertFalse(activity.isRequestingAndroidPermissions());
    }

    @Test
    public void advertisingIdIsNullWithoutPlayServices() throws Exception {
        // The request finishes later, so the flag is true at once and is polled until false;
        // without Play services the id stays null and tracking reads as disabled.
        activity.requestAdvertisingId();
        assertTrue(activity.isRequestingAdvertisingId());
        Poll.until(() -> !activity.isRequestingAdvertisingId());
        assertNull(activity.getAdvertisingId());
        assertFalse(activity.isTrackingEnabled());
    }
}
