package com.solrivex.finder.config;

public class MyConfig {

    public static String appName = "finder";
    public static boolean openVip;
    public static boolean review; // 是否在审核阶段，默认：false
    public static String wxAppID = "YOUR_WX_APP_ID";
    public static String serverUrl = "https://api.service.example/prod";
    public static String mqttUrl = "tcp://mqtt.service.example:1883";

    public static String mqttUserName = "YOUR_MQTT_USERNAME";
    public static String mqttUserPassword = "YOUR_MQTT_PASSWORD";
}
