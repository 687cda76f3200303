/*
 * Generates a dash-free random UUID and a time-based order number.
 */
package com.solrivex.finder.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 唯一编号
 */
public class UUID {

    public static String generateUUID() {
        // Yields 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 订单号：时间（到毫秒）+ 4位随机数
     */
    public static String generateOrderId() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", new Random().nextInt(10000));
    }
}
