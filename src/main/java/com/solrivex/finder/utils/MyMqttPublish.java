/*
 * Keeps one MQTT connection per instance that reports this device's online status and turns
 * incoming notices into scheduled local notifications. initClient builds the client, the callback
 * and the connect options with an "off" last-will on online/<uid>, then connects; publishMsg,
 * subscribeMsg and disconnect dereference sampleClient without a null check, so initClient must
 * run first. After each connect, connectComplete subscribes to the broadcast and per-user message
 * topics and starts a thread in which checkPermission publishes an "on" status with permission
 * states to the same online/<uid> topic the will uses. Messages on a topic containing "message"
 * that are aimed at Android schedule an alarm broadcast to AlarmReceiver. Reconnecting is manual:
 * doClientConnection is reached from initClient, connectionLost, and the publish and subscribe
 * paths whenever the client is found disconnected.
 */
package com.solrivex.finder.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.AlarmReceiver;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import per.goweii.anypermission.AnyPermission;
import per.goweii.anypermission.RequestInterceptor;
import per.goweii.anypermission.RequestListener;

public class MyMqttPublish{

    private String broker = MyConfig.mqttUrl;
    private String userName = MyConfig.mqttUserName;
    private String passWord = MyConfig.mqttUserPassword;
    /**
     * Created by the first initClient call and reused by every later call; it stays null until
     * then.
     */
    private MqttClient sampleClient = null;
    /**
     * Built together with the client; holds the credentials and the last-will, and is passed to
     * every connect attempt.
     */
    private MqttConnectOptions connOpts;
    private Context context;
    /**
     * User id set once in initClient. It is used in the per-user subscription and in the status
     * payload, so it must be set before connectComplete runs.
     */
    private String muuid;

    /**
     * Stores the context for system services, network checks and permission requests; no
     * connection is made until initClient.
     */
    public MyMqttPublish(Context context){
        this.context = context;
    }

    /**
     * Only the first call builds the client, options and will, so a uid or prefix passed in a
     * later call is ignored and that call just retries the connection.
     */
    public void initClient(String uid, String prefixClientId) {
        try{

            if(sampleClient == null) {
                // host为主机名，clientId即连接MQTT的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，默认为以内存保存
                MemoryPersistence persistence = new MemoryPersistence();
                // The '-' is a char and is appended as text. The id must not match another live
                // client's, because under the MQTT standard the broker drops an existing
                // connection when a new one uses the same client id.
                String clientId = prefixClientId + '-' + DateUtils.getSecondsTime();
                sampleClient = new MqttClient(broker, clientId, persistence);

                // 设置回调
                sampleClient.setCallback(mqttCallbackExtended);
                // 设置连接属性
                connOpts = createConnectOptions(userName, passWord);
                // 设置用户ID
                muuid = uid;
                // 设置遗嘱
                StringBuffer stringBuffer = new StringBuffer();
                // The will carries the same fields as the later status but with state off, so
                // subscribers to online/<uid> see off when the broker publishes it after an
                // unexpected drop.
                stringBuffer.append("{");
                stringBuffer.append("\"uid\":").append("\"").append(muuid).append("\",");
                stringBuffer.append("\"appName\":").append("\"").append(MyConfig.appName).append("\",");
                stringBuffer.append("\"state\":").append("\"").append("off").append("\",");
                stringBuffer.append("\"device\":").append("\"").append("Android").append("\",");
                stringBuffer.append("\"brand\":").append("\"").append(EquipmentUtil.getDeviceBrand()).append("\",");
                stringBuffer.append("\"model\":").append("\"").append(EquipmentUtil.getSystemModel()).append("\",");
                stringBuffer.append("\"time\":").append("\"").append(DateUtils.getSystemTime()).append("\"");
                stringBuffer.append("}");
                // QoS 1 asks for at-least-once delivery of the will, and retained false means the
                // broker keeps no copy for clients that subscribe later.
                connOpts.setWill("online/" + uid, stringBuffer.toString().getBytes(), 1, false);
            }
            // Runs on every call, so calling initClient again retries the connection when the
            // client is disconnected and a network is up.
            doClientConnection();
        }catch (MqttException mqttException){
            // Only the MqttClient constructor throws MqttException in this block;
            // doClientConnection catches its own connect errors.
            mqttException.printStackTrace();
        }
    }

    /**
     * Sends at QoS 0 when connected. When disconnected the payload is dropped, not queued; only a
     * connect attempt is made, so the caller would have to send again after connectComplete.
     */
    public void publishMsg(String topic, String payload) {
        try {
            if (sampleClient.isConnected()) {
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
                MqttMessage message = new MqttMessage(payload.getBytes());
                message.setQos(0);
                sampleClient.publish(topic, message);
            } else {
                doClientConnection();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * topicFilter and qos are paired by index and must have the same length. While disconnected
     * nothing is subscribed; connectComplete calls this again after each connect.
     */
    public void subscribeMsg(String[] topicFilter, int[] qos){
        try {
            if (sampleClient.isConnected()) {
                sampleClient.subscribe(topicFilter, qos);
            } else {
                doClientConnection();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // MQTT的回调
    private MqttCallbackExtended mqttCallbackExtended = new MqttCallbackExtended() {
        @Override

        public void connectionLost (Throwable cause) {
            // This is the only reconnect after a drop. It tries once, and only when
            // isNetworkAvailable sees a network. If that fails, nothing retries until the next
            // publish, subscribe or initClient call.
            doClientConnection();
        }

        // Runs on the Paho callback thread. Empty payloads are skipped, and only topics containing
        // "message" act; both subscribed topics qualify because they start with message/. The
        // device check is case-sensitive: "all" and "android" pass, "Android" does not.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            String msg = new String(message.getPayload());
            if(!msg.isEmpty()){
                JSONObject jsonObject = JSONObject.parseObject(msg);
                if(topic.contains("message")){
                    if("all".equals(jsonObject.getString("device")) || "android".equals(jsonObject.getString("device"))){

                        // The receiver gets action NOTIFICATION with title and content extras;
                        // fastjson's getString returns null for a missing key, so that extra is
                        // then null.
                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.setAction("NOTIFICATION");
                        intent.putExtra("title", jsonObject.getString("title"));
                        intent.putExtra("content", jsonObject.getString("content"));
                        // Every message uses the same request code, action and target.
                        // AlarmManager therefore treats them as one alarm, and a new message
                        // replaces an alarm that has not fired yet; FLAG_UPDATE_CURRENT gives the
                        // shared PendingIntent the new message's title and content.
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // fastjson's getIntValue returns 0 for a missing key, so the alarm is then
                        // due at once. Example: timeInterval 30 gives now + 30000 ms. The 1000L
                        // keeps the product in long, so 3000000 s becomes 3000000000 ms without
                        // overflowing int.
                        int intervalSeconds = jsonObject.getIntValue("timeInterval");
                        long triggerTime = System.currentTimeMillis() + (intervalSeconds * 1000L);
                        // From API 23 setExactAndAllowWhileIdle lets the alarm fire in Doze; from
                        // API 19 set() may be delivered late in a batch, so setExact is used;
                        // older releases treat set() as exact.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
                        }
                    }
                }
            }
        }

        // Left empty; nothing in this class tracks delivery of the QoS 0 publishes.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) { }

        // Called after each successful connect. With clean sessions the broker forgets
        // subscriptions on every connect, so they are made again here. checkPermission runs on its
        // own thread, so its work is kept off the Paho callback thread.
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // 订阅主题
            String[] topicStr = {"message/system99999", "message/" + muuid};
            // 订阅质量
            int[] qos = {1, 1};
            subscribeMsg(topicStr, qos);

            // 申请权限
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkPermission();
                }
            }).start();
        }
    };


    // 连接mqtt
    private void doClientConnection(){
        // 判断当前的客户端是否连接上mqtt，没有再去重连
        if (!sampleClient.isConnected() && isNetworkAvailable(context)) {
            // MqttClient.connect blocks the calling thread until it connects or fails, within the
            // 30 second connection timeout; on success Paho then calls connectComplete.
            try {
                sampleClient.connect(connOpts);
            } catch (MqttException e) {
                // A failed attempt is only logged; nothing here schedules a retry.
                e.printStackTrace();
            }
        }

    }

    // 判断当前网络是否可用
    private boolean isNetworkAvailable(Context context){
        // 连接状态
        boolean comFlag = false;
        // Returns true on API 23+ when the active network uses Wi-Fi, cellular or Ethernet
        // transport, and on older releases when the active NetworkInfo is connected. It checks
        // transport only, not whether the broker is reachable; a missing service or no active
        // network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            // 是否大于6.0
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if(capabilities != null){
                    if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
                        comFlag = true;
                    }
                }
            }else{
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                comFlag = networkInfo != null && networkInfo.isConnected();
            }

        }
        return comFlag;
    }

    // 创建属性
    private MqttConnectOptions createConnectOptions(String userName, String passWord) {
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session: the broker keeps no subscriptions or queued messages between connects,
        // which is why connectComplete subscribes each time.
        options.setCleanSession(true);
        options.setUserName(userName);
        // 将字符串转换为char[]，将自动转换
        options.setPassword(passWord.toCharArray());
        // 禁止自动重连
        options.setAutomaticReconnect(false);
        // Paho takes both values in seconds: wait up to 30 s for a connect, and send a ping every
        // 60 s when idle, so a dead link is detected and connectionLost runs.
        options.setConnectionTimeout(30);
        options.setKeepAliveInterval(60);
        return options;
    }

    // 断开mqtt
    public void disconnect() {
        try{
            // A normal disconnect; under the MQTT standard the broker then discards the will, so
            // no off status is published.
            if (sampleClient.isConnected()) {
                sampleClient.disconnect();
            }
        }catch (MqttException mqttException){
            mqttException.printStackTrace();
        }

    }

    /**
     * Runs on the thread started by connectComplete. It makes four permission requests, checks
     * whether this app may install packages, and publishes the collected states with state on to
     * online/<uid>.
     */
    private void checkPermission(){
        // 判断通知使用

        final int[] isLocationOpen = new int[]{1};
        // Single-element arrays let the anonymous listeners write a result, since captured locals
        // must be effectively final. Each flag starts at 1 and becomes 0 only when its onFailed
        // runs.
        final int[] isPictureOpen = new int[]{1};
        final int[] isCameraOpen = new int[]{1};
        final int[] isNoticeOpen = new int[]{1};
        // In each of the four requests, the interceptor calls cancel() on the executor it is
        // given, and the matching flag is written only through the listener's onSuccess or
        // onFailed.
        AnyPermission.with(context)
                .notificationShow()
                .onWithoutPermission(new RequestInterceptor<Void>() {
                    @Override
                    public void intercept(Void data, @NonNull Executor executor) {
                        executor.cancel();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        isNoticeOpen[0] = 1;
                    }

                    @Override
                    public void onFailed() {
                        isNoticeOpen[0] = 0;
                    }
                });

        // 定位权限
        AnyPermission.with(context)
                .runtime(1)
                .permissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .onBeforeRequest(new RequestInterceptor<String>() {
                    @Override
                    public void intercept(String data, @NonNull Executor executor) {
                        executor.cancel();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        isLocationOpen[0] = 1;
                    }

                    @Override
                    public void onFailed() {
                        isLocationOpen[0] = 0;
                    }
                });

        // 存储
        AnyPermission.with(context)
                .runtime(1)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onBeforeRequest(new RequestInterceptor<String>() {
                    @Override
                    public void intercept(String data, @NonNull Executor executor) {
                        executor.cancel();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        isPictureOpen[0] = 1;
                    }

                    @Override
                    public void onFailed() {
                        isPictureOpen[0] = 0;
                    }
                });

        // 相机
        AnyPermission.with(context)
                .runtime(1)
                .permissions(Manifest.permission.CAMERA)
                .onBeforeRequest(new RequestInterceptor<String>() {
                    @Override
                    public void intercept(String data, @NonNull Executor executor) {
                        executor.cancel();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        isCameraOpen[0] = 1;
                    }

                    @Override
                    public void onFailed() {
                        isCameraOpen[0] = 0;
                    }
                });



        // 判断SDK版本是否大于8.0，如果大于8.0且没有打开未知应用安装
        int isInstallOpen = 1;
        // canRequestPackageInstalls exists from API 26, so it is only checked there; below that
        // installState is sent as 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!context.getPackageManager().canRequestPackageInstalls()){
                isInstallOpen = 0;
            }
        }


        // Unlike the will, this payload has state on, fixed save and notice values of 1, the app
        // and system versions, and the five permission states, each 1 or 0.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");
        stringBuffer.append("\"uid\":").append("\"").append(muuid).append("\",");
        stringBuffer.append("\"appName\":").append("\"").append(MyConfig.appName).append("\",");
        stringBuffer.append("\"state\":").append("\"").append("on").append("\",");
        stringBuffer.append("\"save\":").append(1).append(",");
        stringBuffer.append("\"notice\":").append(1).append(",");
        stringBuffer.append("\"device\":").append("\"").append("Android").append("\",");
        stringBuffer.append("\"brand\":").append("\"").append(EquipmentUtil.getDeviceBrand()).append("\",");
        stringBuffer.append("\"model\":").append("\"").append(EquipmentUtil.getSystemModel()).append("\",");
        // "appVersion" holds whatever MyPackageInfo.versionName returns.
        stringBuffer.append("\"appVersion\":").append("\"").append(MyPackageInfo.versionName(context)).append("\",");
        stringBuffer.append("\"sysVersion\":").append("\"").append(EquipmentUtil.getSystemVersion()).append("\",");

        stringBuffer.append("\"locationState\":").append(isLocationOpen[0]).append(",");
        stringBuffer.append("\"noticeState\":").append(isNoticeOpen[0]).append(",");
        stringBuffer.append("\"cameraState\":").append(isCameraOpen[0]).append(",");
        stringBuffer.append("\"pictureState\":").append(isPictureOpen[0]).append(",");
        stringBuffer.append("\"installState\":").append(isInstallOpen).append(",");
        stringBuffer.append("\"time\":").append("\"").append(DateUtils.getSystemTime()).append("\"");

        stringBuffer.append("}");
        // Goes through publishMsg at QoS 0, so if the connection has dropped by now this status is
        // lost and only a reconnect is tried.
        publishMsg("online/" + muuid, stringBuffer.toString());
    }
}
