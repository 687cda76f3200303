// Stand-in for AMap's map SDK (com.amap.api.maps): the visible area, worked out from the camera
// (Web Mercator, 256 px tiles) and the MapView's size (the screen's while it is not laid out).
package com.amap.api.maps;

import android.util.DisplayMetrics;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        DisplayMetrics metrics = map.view.getResources().getDisplayMetrics();
        int width = map.view.getWidth() > 0 ? map.view.getWidth() : metrics.widthPixels;
        int height = map.view.getHeight() > 0 ? map.view.getHeight() : metrics.heightPixels;
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = new LatLng(latitude(y + height / 2.0, world), (x - width / 2.0) / world * 360 - 180);
        LatLng northeast = new LatLng(latitude(y - height / 2.0, world), (x + width / 2.0) / world * 360 - 180);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitude(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
