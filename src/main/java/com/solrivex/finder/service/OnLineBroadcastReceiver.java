package com.solrivex.finder.service;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solrivex.finder.BuildConfig;
import com.solrivex.finder.utils.UserInfo;

import java.util.List;

public class OnLineBroadcastReceiver extends BroadcastReceiver {

    private int count = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            boolean isServiceRunning = false; //判断服务是否开启

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList
                    = manager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo info : serviceList) {
                if ("com.solrivex.finder.service.MapService".equals(info.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }

            if (!isServiceRunning) {
                if (UserInfo.getMyUid(context) != null) {
                    // 开启定位服务
                    Intent msIntent = new Intent(context, MapService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(msIntent);
                    } else {
                        context.startService(msIntent);
                    }
                }
            }
        }
    }

    private void jobScheduler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && count < 108) {
            JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);


            JobInfo.Builder mJobBuilder = new JobInfo.Builder(
                    count,
                    new ComponentName(BuildConfig.APPLICATION_ID, JobProtectService.class.getName()));
            /*
             * 设置间隔时间执行
             * */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mJobBuilder.setPeriodic(15 * 60 * 1000); // 安卓7.0 API24 是 15 分钟
            } else {
                mJobBuilder.setPeriodic(1 * 60 * 1000); // 其他版本 1 分钟
            }
            /*
             * 设置设备重启时，是否执行该任务
             * */
            mJobBuilder.setPersisted(false);
            /*
             * 设置只有当设备具备指定的网络条件时才执行
             * */
            mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            mJobScheduler.schedule(mJobBuilder.build());
            count++;
        }
    }
}
