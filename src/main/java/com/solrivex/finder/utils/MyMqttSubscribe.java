/*
 * Keeps a second MQTT connection that listens for position updates and moves the matching markers
 * on an AMap map. initClient stores the topics and QoS levels, builds the client and options on
 * its first call, then connects; connectComplete subscribes to the stored topics after each
 * connect. Each payload is handed to the main thread, where the marker with the matching uid is
 * moved, and the camera follows when the update is for MyLatLng.uuid and the point is outside the
 * visible region. connectionLost only sets the public reSubscribeMsg flag; reconnecting is left to
 * callers of the public doClientConnection or initClient, and subscribeMsg clears the flag once it
 * subscribes.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.map.ui.home.MarkerEntity;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.map.ui.home.Users;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MyMqttSubscribe {
    private String broker = MyConfig.mqttUrl;
    private String userName = MyConfig.mqttUserName;
    private String passWord = MyConfig.mqttUserPassword;
    private MqttClient sampleClient = null;
    private MqttConnectOptions connOpts;
    private Context context;
    /**
     * Replaced on every initClient call and read by connectComplete, so each new connect
     * subscribes to the latest set.
     */
    private String[] topics;
    private int[] qoss;
    private AMap aMap;
    /**
     * True from a lost connection until the next subscribeMsg call that completes while connected;
     * starts false.
     */
    public boolean reSubscribeMsg = false;

    public MyMqttSubscribe(Context context, AMap aMap){
        this.context = context;
        this.aMap = aMap;
    }

    /**
     * topics and qos are stored before the client check, so a later call changes them even when
     * the client exists; if it is already connected, the new set is only subscribed on the next
     * connect.
     */
    public void initClient(String prefixClientId, String[] topics, int[] qos) {
        this.topics = topics;
        this.qoss = qos;
        try{

            if(sampleClient == null) {
                // host为主机名，clientId即连接MQTT的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，默认为以内存保存
                MemoryPersistence persistence = new MemoryPersistence();
                // The "-s" marks this id apart from the publisher's prefix-<seconds> id, since
                // under the MQTT standard a broker drops a connection when another client connects
                // with the same id.
                String clientId = prefixClientId + "-s" + DateUtils.getSecondsTime();
                sampleClient = new MqttClient(broker, clientId, persistence);
                // 设置回调
                sampleClient.setCallback(mqttCallbackExtended);
                // 设置连接属性
                connOpts = createConnectOptions(userName, passWord);
            }
            doClientConnection();
        }catch (MqttException mqttException){
            mqttException.printStackTrace();
        }

    }

    /**
     * Sends at QoS 0 when connected; otherwise the payload is dropped and only a connect is
     * attempted.
     */
    public void publishMsg(String topic, String payload) {
        try {
            if (sampleClient.isConnected()) {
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

    public void subscribeMsg(String[] topicFilter, int[] qos){
        try {
            if (sampleClient.isConnected()) {
                sampleClient.subscribe(topicFilter, qos);
                // Cleared only after subscribe returns without throwing.
                reSubscribeMsg = false;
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
            // Only records the loss; this class makes no reconnect attempt of its own.
            reSubscribeMsg = true;
        }

        // Returns at once: parsing and marker updates run later on the main thread, and empty
        // payloads are skipped.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            String msg = new String(message.getPayload());
            if(!msg.isEmpty()){
                // The markers and the map are used on the main thread only. A payload that is not a
                // position is skipped, so it does not end the connection.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(msg);
                        if (!Users.markerList.isEmpty()) {
                            Iterator<MarkerEntity> iterator = Users.markerList.iterator();
                            while (iterator.hasNext()) {
                                MarkerEntity marker = iterator.next();
                                if(marker.getUid().equals(jsonObject.getString("uid"))){
                                    // lat and lng are read as strings and parsed; a missing key
                                    // makes parseDouble throw NullPointerException and a
                                    // non-number throws NumberFormatException, both caught below.
                                    LatLng locationLat = new LatLng(Double.parseDouble(jsonObject.getString("lat")), Double.parseDouble(jsonObject.getString("lng")));
                                    marker.getMarker().setPosition(locationLat);
                                    if(jsonObject.getString("uid").equals(MyLatLng.uuid)){
                                        // For this user's own uid, the camera moves to the new
                                        // point at the current zoom only when the point has left
                                        // the visible bounds, so updates inside the view leave the
                                        // camera still.
                                        VisibleRegion  visibleRegion = aMap.getProjection().getVisibleRegion();
                                        LatLngBounds latLngBounds =visibleRegion.latLngBounds;
                                        // 判断是否在可视范围内
                                        if(!latLngBounds.contains(locationLat)){
                                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationLat, aMap.getCameraPosition().zoom));
                                        }
                                    }
                                    // Stops at the first marker with this uid, so at most one
                                    // marker is moved per message.
                                    break;
                                }
                            }
                        }
                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                });
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) { }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // With clean sessions subscriptions are lost on every connect, so the stored topics
            // are subscribed again each time.
            subscribeMsg(topics, qoss);
        }
    };


    // 连接mqtt
    public void doClientConnection(){
        // 判断当前的客户端是否连接上mqtt，没有再去重连
        if (!sampleClient.isConnected() && isNetworkAvailable(context)) {
            try {
                // Blocks until connected or failed; success leads to connectComplete, which
                // subscribes.
                sampleClient.connect(connOpts);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

    }

    // 判断当前网络是否可用
    private boolean isNetworkAvailable(Context context){
        // 连接状态
        boolean comFlag = false;
        // Same test as the publisher: true for Wi-Fi, cellular or Ethernet on API 23+, or for a
        // connected active network on older releases.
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
        // Same options as the publisher: clean session, no automatic reconnect, 30 s connect
        // timeout and 60 s keep-alive.
        options.setCleanSession(true);
        options.setUserName(userName);
        // 将字符串转换为char[]，将自动转换
        options.setPassword(passWord.toCharArray());
        // 禁止自动重连
        options.setAutomaticReconnect(false);
        options.setConnectionTimeout(30);
        options.setKeepAliveInterval(60);
        return options;
    }

    // 断开mqtt
    public void disconnect() {
        // The null check lets this run safely before initClient has created the client.
        if(sampleClient != null){
            try{
                if (sampleClient.isConnected()) {
                    sampleClient.disconnect();
                }
            }catch (MqttException mqttException){
                mqttException.printStackTrace();
            }
        }


    }
}
