/*
 * Keeps MyLatLng.battery up to date from battery-changed broadcasts, stored as a whole percentage.
 */
package com.solrivex.finder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.solrivex.finder.ui.map.ui.home.MyLatLng;

/**
 * MapService 注册，记录当前电量百分比，随位置一起上报。
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // If the extras are missing, level defaults to -1 and scale to 100; the check below
            // then skips the update and keeps the last value. Example: level 45 on scale 50 gives
            // 45 * 100 / 50 = 90, and integer division turns 1 of 3 into 33.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                MyLatLng.battery = level * 100 / scale;
            }
        }
    }
}
