/*
 * Computes the great-circle distance between two points and formats it in meters below 1 km and in
 * kilometers with one decimal otherwise.
 */
package com.solrivex.finder.utils;

import com.amap.api.maps.model.LatLng;

/**
 * 两点间距离，如 "350米"、"2.5公里"
 */
public class PoitDistance {

    private static final double EARTH_RADIUS = 6371000;

    public static String getDistance(LatLng start, LatLng end) {
        double lat1 = Math.toRadians(start.latitude);
        double lat2 = Math.toRadians(end.latitude);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(end.longitude - start.longitude) / 2), 2);
        // Haversine formula. For example, 0.01° of latitude is about 1112 m, which prints as
        // "1.1公里".
        double meters = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
        if (meters < 1000) {
            // Rounded to whole meters, e.g. 349.6 gives "350米".
            return Math.round(meters) + "米";
        }
        return String.format("%.1f公里", meters / 1000);
    }
}
