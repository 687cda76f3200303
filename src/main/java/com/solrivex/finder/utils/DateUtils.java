/*
 * Converts between the server's timestamp text and display strings, relative ages and countdowns,
 * and produces current-time strings. A new SimpleDateFormat is made on every call, using the
 * default time zone and locale. Parsing failures propagate from timeCalculate but fall back to the
 * input or false elsewhere.
 */
package com.solrivex.finder.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具，服务器时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 距今的时间，如：刚刚、5分钟前、3小时前、2天前
     */
    public static String timeCalculate(String time) throws ParseException {
        Date date = new SimpleDateFormat(PATTERN).parse(time);
        // Whole minutes, truncated. For example, 125 minutes ago gives 125, then 125 / 60 = 2, so
        // the result is "2小时前". A future time gives a negative value and reads as "刚刚".
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return minutes / 60 + "小时前";
        // Anything 30 days or older falls through to the plain date.
        if (minutes < 30 * 24 * 60) return minutes / (24 * 60) + "天前";
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String dateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 消息时间：当天显示时分，否则显示日期
     */
    public static String messageTime(String time) {
        try {
            Date date = new SimpleDateFormat(PATTERN).parse(time);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            // Same day is decided by comparing formatted dates, so midnight in the local time zone
            // is the boundary.
            if (day.format(date).equals(day.format(new Date()))) {
                return new SimpleDateFormat("HH:mm").format(date);
            }
            return day.format(date);
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * 是否未到期
     */
    public static boolean compareTime(String endTime) {
        try {
            // An unparseable or null end time counts as expired.
            return new SimpleDateFormat(PATTERN).parse(endTime).getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getDateFromString(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(PATTERN).parse(time));
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * 剩余秒数转为 HH:mm:ss
     */
    public static String shareTime(int seconds) {
        // Hours are not wrapped at 24. For example, 3725 seconds gives 01:02:05 and 90000 gives
        // 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * 当前时间，毫秒
     */
    public static String getSystemTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 当前时间，秒
     */
    public static String getSecondsTime() {
        // Integer division truncates to whole seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
