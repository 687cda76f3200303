/*
 * Reads this app's version code as a long, folding the newer long form and the older int form.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * 应用版本号
 */
public class AppUtil {

    public static long getAppVersionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the package lookup fails.
            return 0L;
        }
    }
}
