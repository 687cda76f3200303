// Stand-in for AMap's map SDK (com.amap.api.maps.model): an image for markers (nothing is drawn).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
}
