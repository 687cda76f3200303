package com.solrivex.finder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.permission.StartPermissionsActivity;

public class BootstartService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startNotification();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true); // 取消前台线程
    }

    private void startNotification() {
        Notification notification; // 实现消息通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = "finder_channel_id_0";
            String name="找你默认通知";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
            Intent notificationIntent = new Intent(this, StartPermissionsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification = builder.setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                    .setContentTitle("找你正在保护您的安全")
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentText("关闭找你会丢失位置信息")
                    .setWhen(System.currentTimeMillis()).build();

            // 注册消息通知后  启动service为前台的service
            startForeground(1, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
            Intent nfIntent = new Intent(this, StartPermissionsActivity.class);

            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                    .setContentTitle("找你正在保护您的安全") // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                    .setContentText("关闭找你会丢失位置信息") // 设置上下文内容
                    .setWhen(System.currentTimeMillis());

            notification = builder.build(); // 获取构建好的的

            notification.defaults = Notification.DEFAULT_SOUND;
            startForeground(1, notification);
        }
    }
}
