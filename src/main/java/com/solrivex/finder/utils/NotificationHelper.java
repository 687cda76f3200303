/*
 * Posts a local notification with a title and expandable text that opens MessageActivity when
 * tapped. On Android 8.0 and later it builds and registers a high-importance channel and uses the
 * platform builder; earlier releases use NotificationCompat without a channel. A static counter
 * supplies both the badge number and the notification id, so each call adds a new notification
 * rather than replacing the last.
 */
package com.solrivex.finder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.message.MessageActivity;

public class NotificationHelper {


    private static final String CHANNEL_ID = "finder_channel_id_1";
    private static final String CHANNEL_NAME = "好友消息通知";
    /**
     * Shared by all calls and kept only for the life of the process. Example: the first call shows
     * number 1, then the counter becomes 2 and notify uses id 2; the next call shows 2 with id 3.
     */
    private static int notifiId = 1;



    /**
     * 显示通知栏
     * @param context
     * @param title
     * @param content
     */
    public static void show(Context context,String title,String content) {
        NotificationChannel mChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
        }

        Intent intent = new Intent(context, MessageActivity.class);
        // Request code 0 and the same intent each time mean every notification uses one shared
        // PendingIntent to MessageActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,0);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                    .setTicker("找你")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setNumber(notifiId)
                    .build();
        } else {
            // This builder form takes no channel id, which releases before 8.0 do not use.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                    .setTicker("找你")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setNumber(notifiId)
                    .build();
        }
        ++notifiId;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Called on every show; for an id that already exists Android keeps the channel's
            // existing importance and light settings.
            manager.createNotificationChannel(mChannel);
        }
        manager.notify(notifiId, notification);
    }



    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
}
