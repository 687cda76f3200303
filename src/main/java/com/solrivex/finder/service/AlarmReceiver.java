/*
 * Turns a broadcast with action NOTIFICATION into a shown notification, taking the title and
 * content extras of those names; broadcasts with any other action are ignored.
 */
package com.solrivex.finder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrivex.finder.utils.NotificationHelper;

/**
 * MyMqttPublish 收到推送消息后设置的闹钟到点时，显示通知。
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("NOTIFICATION".equals(intent.getAction())) {
            NotificationHelper.show(context, intent.getStringExtra("title"), intent.getStringExtra("content"));
        }
    }
}
