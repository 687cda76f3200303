/*
 * Scheduled job that, when run, applies the same handling OnLineBroadcastReceiver gives a clock
 * tick, synchronously inside onStartJob.
 */
package com.solrivex.finder.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

/**
 * 保活任务：定时检查定位服务，没有运行时重新开启。
 */
public class JobProtectService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        startMapService(this);
        // Returning false tells the scheduler the work finished inside onStartJob, so no
        // jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    // 与每分钟的 OnLineBroadcastReceiver 相同的检查：服务未运行且已有用户时开启
    static void startMapService(Context context) {
        new OnLineBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_TICK));
    }
}
