// Part of the AMap stand-ins (location and search SDKs), not an AMap class: the one
// android.location.Geocoder that AMapLocationClient, GeocodeSearch and PoiSearch hand on to, made anew
// for each Application. Tests feed it through Robolectric: shadowOf(SharedGeocoder.get(app)).setFromLocation(list).
package com.amap.api.services.core;

import android.content.Context;
import android.location.Geocoder;

public final class SharedGeocoder {
    private static Context owner;
    private static Geocoder geocoder;

    private SharedGeocoder() {
    }

    public static synchronized Geocoder get(Context context) {
        Context app = context.getApplicationContext();
        if (owner != app) {
            owner = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }
}
