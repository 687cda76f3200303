// Stand-in for AMap's map SDK (com.amap.api.maps.model): a marker on an AMap. showInfoWindow asks the
// map's InfoWindowAdapter for the view (getInfoWindow, else getInfoContents); tests read it with
// getInfoWindowView(). One info window is shown at a time.
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public final class Marker {
    private final AMap map;
    private volatile LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;
    private View infoWindowView;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * Ignores the icon, unlike AMap, whose Marker is redrawn with it.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    /**
     * Ignores the flag, unlike AMap, where a flat marker lies on the map and turns with it.
     */
    public void setFlat(boolean flat) {
    }

    public void showInfoWindow() {
        for (Marker other : map.getMarkers()) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        AMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }
}
