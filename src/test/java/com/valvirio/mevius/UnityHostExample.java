package com.valvirio.mevius;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program: Android launches MeviusActivity, the game makes one call, and the activity
 * is paused and destroyed. Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ActivityController<MeviusActivity> controller = Robolectric.buildActivity(MeviusActivity.class).setup();
        MeviusActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("content:     " + content.getChildAt(0).getClass().getName()
                + (content.getChildAt(0).isFocused() ? " (focused)" : ""));
        System.out.println("full-screen: "
                + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog:      " + ((dialog != null && dialog.isShowing())
                ? "Google Play services dialog showing" : "none"));

        // Android keeps the battery state as a sticky broadcast; the game's script then asks for it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        System.out.println("GetBattery.BatteryState() = " + GetBattery.BatteryState());
        System.out.println("GetBattery.BatteryLevel() = " + GetBattery.BatteryLevel());

        controller.pause().stop().destroy();
        System.out.println("destroyed:   " + activity.isDestroyed());
    }
}
