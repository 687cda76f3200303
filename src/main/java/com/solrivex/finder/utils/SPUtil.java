/*
 * Reads and writes values in the "sp_config" preferences file, choosing the typed accessor from
 * the value's or default's runtime type.
 */
package com.solrivex.finder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置存储，按默认值/存入值的类型读写
 */
public class SPUtil {

    private static final String FILE_NAME = "sp_config";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Integers, doubles and every other type are stored as text; null becomes the string
            // "null".
            editor.putString(key, String.valueOf(object));
        }
        // apply writes to disk in the background; the new value is readable at once.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // The default must be a String or null; any other type throws ClassCastException. Reading
        // a key stored with another type also throws.
        return sp.getString(key, (String) defaultObject);
    }
}
