/*
 * Job that works on a background thread. If MapService already has an MQTT client, it
 * re-initialises it with the stored uid and phone; otherwise it falls back to
 * JobProtectService.startMapService.
 */
package com.solrivex.finder.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.solrivex.finder.utils.MyMqttPublish;
import com.solrivex.finder.utils.UserInfo;

/**
 * 有网络时执行：定位服务在运行就重连 MQTT，否则开启定位服务。
 */
public class NetworkSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            MyMqttPublish publish = MapService.myMqttPublish;
            if (publish != null) {
                publish.initClient(UserInfo.getMyUid(this), UserInfo.getMyPhone(this));
            } else {
                JobProtectService.startMapService(this);
            }
            jobFinished(params, false);
        }).start();
        // Returning true keeps the job open until the thread calls jobFinished; passing false
        // there asks the scheduler not to reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
