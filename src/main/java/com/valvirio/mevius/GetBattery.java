/*
 * Reads the battery status and level for Unity callers from the sticky ACTION_BATTERY_CHANGED
 * broadcast, using the application context of the current Unity activity.
 */
package com.valvirio.mevius;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class GetBattery
{
    public static int BatteryState()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent.
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        int battery_status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Stays -1 for any status not listed below, including a missing extra.
        int nowState = -1;

        switch (battery_status)
        {
        // Maps to 0 for unknown, 1 for discharging or not charging, 2 for charging and 3 for full.
        case BatteryManager.BATTERY_STATUS_CHARGING:
            nowState = 2; break;
        case BatteryManager.BATTERY_STATUS_FULL:
            nowState = 3; break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            nowState = 1; break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            nowState = 1; break;
        case BatteryManager.BATTERY_STATUS_UNKNOWN:
            nowState = 0; break;
        }

        return nowState;
    }

    public static int BatteryLevel()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Returns the raw EXTRA_LEVEL, not divided by EXTRA_SCALE, so a level of 87 on a scale of
        // 100 returns 87; returns -1 when the extra is absent.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        return level;
    }

}
