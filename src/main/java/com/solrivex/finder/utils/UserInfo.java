/*
 * Reads and writes the logged-in user's uid, phone, name, email, session cookie, login flag and
 * battery mode in the "finder" preferences file. Every setter uses commit, which writes
 * synchronously, so a value is on disk when the call returns. String getters return null when
 * unset.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息，保存在 SharedPreferences "finder"
 */
public class UserInfo {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("finder", Context.MODE_PRIVATE);
    }

    public static String getMyUid(Context context) {
        return sp(context).getString("uid", null);
    }

    public static void setMyUid(Context context, String uid) {
        sp(context).edit().putString("uid", uid).commit();
    }

    public static String getMyPhone(Context context) {
        // Stored under "telephone", not "phone".
        return sp(context).getString("telephone", null);
    }

    public static void setMyPhone(Context context, String phone) {
        sp(context).edit().putString("telephone", phone).commit();
    }

    public static String getMyName(Context context) {
        return sp(context).getString("name", null);
    }

    public static void setMyName(Context context, String name) {
        sp(context).edit().putString("name", name).commit();
    }

    /**
     * There is no getter; InfoActivity reads the "email" key directly.
     */
    public static void setMyEmail(Context context, String email) {
        sp(context).edit().putString("email", email).commit();
    }

    public static String getCookie(Context context) {
        // Written by OkHttpHelper.postLogin and sent by its cookie variants; null before any
        // login.
        return sp(context).getString("cookie", null);
    }

    public static void setCookie(Context context, String cookie) {
        sp(context).edit().putString("cookie", cookie).commit();
    }

    public static boolean getMyLoginPass(Context context) {
        // False until set, so a fresh install counts as logged out.
        return sp(context).getBoolean("loginPass", false);
    }

    public static void setMyLoginPass(Context context, boolean loginPass) {
        sp(context).edit().putBoolean("loginPass", loginPass).commit();
    }

    /**
     * 节能方案：0、1、2
     */
    public static int getBattery(Context context) {
        // Stored as an int; defaults to 1 when never set.
        return sp(context).getInt("battery", 1);
    }

    public static void setBattery(Context context, int battery) {
        sp(context).edit().putInt("battery", battery).commit();
    }
}
