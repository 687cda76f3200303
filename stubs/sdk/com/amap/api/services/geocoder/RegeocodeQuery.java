// Stand-in for AMap's search SDK (com.amap.api.services.geocoder): a reverse-geocode request. Radius
// and coordinate type are not used: android.location.Geocoder takes neither.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    LatLonPoint getPoint() {
        return point;
    }
}
