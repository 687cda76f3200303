/*
 * Returns this app's version name, or null if the package lookup fails.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本名称
 */
public class MyPackageInfo {

    public static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
