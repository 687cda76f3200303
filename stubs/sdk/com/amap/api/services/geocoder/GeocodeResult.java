// Stand-in for AMap's search SDK (com.amap.api.services.geocoder): answer to a forward geocode, which
// the app never asks for; it only appears in OnGeocodeSearchListener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
