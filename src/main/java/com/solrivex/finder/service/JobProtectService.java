package com.solrivex.finder.service;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solrivex.finder.utils.UserInfo;

/**
 * 保活任务：定时检查定位服务，没有运行时重新开启。
 */
public class JobProtectService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        startMapService(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    static void startMapService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MapService.class.getName().equals(info.service.getClassName())) {
                return;
            }
        }
        if (UserInfo.getMyUid(context) != null) {
            Intent msIntent = new Intent(context, MapService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(msIntent);
            } else {
                context.startService(msIntent);
            }
        }
    }
}
