package com.solrivex.finder.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.permission.StartPermissionsActivity;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.MyMqttPublish;
import com.solrivex.finder.utils.UserInfo;

import java.util.List;

public class MapService extends Service {

    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    public static MyMqttPublish myMqttPublish;

    /**
     * 小米推送 APPID APPKEY
     */
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    private long localTimeInterval = 10000;
    private String uid = "110";
    private String telephone = "66666666666";
    private BatteryReceiver batteryReceiver;
    private int count = 0;
    private int batteryMode = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        this.registerReceiver(batteryReceiver, filter);

        /**
         * 开通前台服务
         */
        startNotification();

        Intent bsIntent = new Intent(this, BootstartService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(bsIntent);
        } else {
            startService(bsIntent);
        }

        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // 开启定位
        locationClient.startLocation();

        uid = UserInfo.getMyUid(this.getApplicationContext());
        telephone = UserInfo.getMyPhone(this.getApplicationContext());
        myMqttPublish = new MyMqttPublish(this.getApplicationContext());
        myMqttPublish.initClient(uid, telephone);


        /**
         * 仅在主进程中初始化小米推送
         */
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() { // 保活services 运行 JobService
            @Override
            public void run() {
                int JOB_ID = startId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scheduleJob(JOB_ID);
                    scheduleNetworkScheduleJob(JOB_ID);
                }
            }
        }).start();
        batteryMode = UserInfo.getBattery(this);
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        locationClient.onDestroy(); // 停止定位，之后不再回调
        myMqttPublish.disconnect();
        stopForeground(true); // 取消前台线程
        if (myMqttPublish != null)
            myMqttPublish = null;
    }


    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (null != location) {
                // 定位信息
                if (location.getErrorCode() == 0) {

                    StringBuffer sb = new StringBuffer();
                    sb.append("{\"uid\":\"" + uid + "\",");
                    //定位成功回调信息，设置相关消息
                    sb.append("\"lng\":" + "\"" + String.valueOf(location.getLongitude()) + "\",");// 获取经度
                    sb.append("\"lat\":" + "\"" + String.valueOf(location.getLatitude()) + "\",");// 获取纬度
                    sb.append("\"address\":" + JSON.toJSONString(location.getCity()) + ",");// 回调定位信息   获取城市
                    sb.append("\"formattedAddress\":" + JSON.toJSONString(location.getAddress()) + ",");// 回调定位信息   获取地址
                    sb.append("\"poi\":" + JSON.toJSONString(location.getPoiName()) + ",");// 回调定位信息   获取兴趣点
                    sb.append("\"aoi\":" + JSON.toJSONString(location.getAoiName()) + ",");// 回调定位信息   获取兴趣区域
                    sb.append("\"speed\":" + "\"" + location.getSpeed() + "\",");// 回调定位信息   速度。m/s
                    sb.append("\"battery\":" + "\"" + MyLatLng.battery + "\",");// 电量
                    sb.append("\"time\":\"" + DateUtils.getSystemTime() + "\"}");// 获取当前系统时间


                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("finder", Context.MODE_PRIVATE);
                    if (sharedPreferences.getString("share", null) == null) { //是否对某人共享位置
                        myMqttPublish.publishMsg("finder/" + uid, sb.toString()); // finder 推送设备位置
                    } else if (sharedPreferences.getString("share", null).equals("1")) {
                        myMqttPublish.publishMsg("finder/" + uid, sb.toString()); // finder 推送设备位置
                    }
                    optimalBattery(location.getSpeed());
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        }
    };


    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        mOption.setHttpTimeOut(30000);
        mOption.setInterval(localTimeInterval);
        mOption.setNeedAddress(true);
        mOption.setOnceLocation(false);
        mOption.setOnceLocationLatest(false);
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOption.setSensorEnable(false);
        mOption.setWifiScan(true);
        mOption.setLocationCacheEnable(true);
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return mOption;
    }

    private void scheduleJob(int JOB_ID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mJobScheduler.cancelAll();

            JobInfo.Builder mJobBuilder = new JobInfo.Builder(
                    JOB_ID,
                    new ComponentName(this, JobProtectService.class));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mJobBuilder.setPeriodic(15 * 60 * 1000); // 安卓7.0 API24 是 15 分钟
            } else {
                mJobBuilder.setPeriodic(5 * 60 * 1000); // 其他版本 5 分钟
            }
            /*
             * 设置设备重启时，执行该任务
             * */
            mJobBuilder.setPersisted(true);
            /*
             * 设置只有当设备具备指定的网络条件时才执行
             * */
            mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            mJobScheduler.schedule(mJobBuilder.build());
        }
    }

    private void scheduleNetworkScheduleJob(int JOB_ID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler;
            JobInfo jobInfo;
            ComponentName serviceName = new ComponentName(this, NetworkSchedulerService.class);
            jobInfo = new JobInfo.Builder(JOB_ID + 1, serviceName)
                    .setRequiresCharging(false) // 是否充电的条件
                    .setMinimumLatency(1000) // 执行的最小延迟时间
                    .setOverrideDeadline(2000) // 执行的最长延时时间
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)  //通过什么网络
                    .setPersisted(true)
                    .build();
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * 开通前台服务
     */
    private void startNotification() {
        Notification notification; // 实现消息通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = "finder_channel_id_0";
            String name = "找你默认通知";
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

    // 按速度和电量模式调整定位间隔
    private void optimalBattery(float locationSpeed) {
        float currentInterval = locationOption.getInterval();

        if (batteryMode == 0) {
            if (locationSpeed > 30) {
                localTimeInterval = 2000;
                count = 0;
            } else if (locationSpeed > 15) {
                localTimeInterval = 3000;
                count = 0;
            } else if (locationSpeed > 8) {
                localTimeInterval = 4000;
                count = 0;
            } else if (locationSpeed > 4) {
                localTimeInterval = 5000;
                count = 0;
            } else if (locationSpeed > 0.1) {
                localTimeInterval = 6000;
                count = 0;
            } else if (count * currentInterval > 3 * 60 * 1000) {
                localTimeInterval = 1 * 60 * 1000;
                count = 0;
            } else {
                count = count + 1;
            }
        } else if (batteryMode == 1) {
            if (locationSpeed > 30) {
                localTimeInterval = 2000;
                count = 0;
            } else if (locationSpeed > 15) {
                localTimeInterval = 3000;
                count = 0;
            } else if (locationSpeed > 8) {
                localTimeInterval = 4000;
                count = 0;
            } else if (locationSpeed > 4) {
                localTimeInterval = 5000;
                count = 0;
            } else if (locationSpeed > 0.1) {
                localTimeInterval = 6000;
                count = 0;
            } else if (count * currentInterval > 3 * 60 * 1000) {
                localTimeInterval = 3 * 60 * 1000;
                count = 0;
            } else {
                count = count + 1;
            }
        } else if (batteryMode == 2) {
            if (locationSpeed > 30) {
                localTimeInterval = 2000;
                count = 0;
            } else if (locationSpeed > 15) {
                localTimeInterval = 3000;
                count = 0;
            } else if (locationSpeed > 8) {
                localTimeInterval = 4000;
                count = 0;
            } else if (locationSpeed > 4) {
                localTimeInterval = 5000;
                count = 0;
            } else if (locationSpeed > 0.1) {
                localTimeInterval = 6000;
                count = 0;
            } else if (count * currentInterval > 3 * 60 * 1000) {
                localTimeInterval = 5 * 60 * 1000;
                count = 0;
            } else {
                count = count + 1;
            }
        } else {
            if (locationSpeed > 30) {
                localTimeInterval = 2000;
                count = 0;
            } else if (locationSpeed > 15) {
                localTimeInterval = 3000;
                count = 0;
            } else if (locationSpeed > 8) {
                localTimeInterval = 4000;
                count = 0;
            } else if (locationSpeed > 4) {
                localTimeInterval = 5000;
                count = 0;
            } else if (locationSpeed > 0.1) {
                localTimeInterval = 6000;
                count = 0;
            } else if (count * currentInterval > 3 * 60 * 1000) {
                localTimeInterval = 3 * 60 * 1000;
                count = 0;
            } else {
                count = count + 1;
            }
        }

        if (currentInterval != localTimeInterval) {
            locationOption.setInterval(localTimeInterval);
            locationClient.setLocationOption(locationOption);
        }
    }
}
