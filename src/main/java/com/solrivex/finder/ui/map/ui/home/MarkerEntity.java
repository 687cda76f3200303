/*
 * Pairs a uid and a name with a map Marker object. The accessors do no checks, so any field may be
 * null until it is set.
 */
package com.solrivex.finder.ui.map.ui.home;

import com.amap.api.maps.model.Marker;

public class MarkerEntity {
    private String uid;
    private String name;
    private Marker marker;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
