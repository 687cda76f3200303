/*
 * Holds shared app-wide state in public static fields: two map coordinates, a battery level, a
 * uuid, names and a city.
 */
package com.solrivex.finder.ui.map.ui.home;

import com.amap.api.maps.model.LatLng;

public class MyLatLng {
    public static LatLng latLng;
    public static LatLng FocusLatLng;
    public static int battery;
    public static int isJump = 0;
    public static String friendName = "";
    public static String uuid = "0";
    public static String teamName = "";
    public static String city;
}
