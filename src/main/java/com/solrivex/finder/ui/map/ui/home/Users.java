package com.solrivex.finder.ui.map.ui.home;

import java.util.ArrayList;

/**
 * Holds app-wide static state: a vip flag, a marker list and an order id.
 */
public class Users {
    public static boolean vip = false;
    public static ArrayList<MarkerEntity> markerList = new ArrayList<>();
    public static String orderId = "";
}
