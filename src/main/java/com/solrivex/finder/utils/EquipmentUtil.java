/*
 * Returns the device brand, model and OS release string from Build.
 */
package com.solrivex.finder.utils;

import android.os.Build;

/**
 * 设备信息
 */
public class EquipmentUtil {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
