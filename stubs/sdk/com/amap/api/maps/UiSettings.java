// Stand-in for AMap's map SDK (com.amap.api.maps): the map's on-screen control switches (nothing is drawn).
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
