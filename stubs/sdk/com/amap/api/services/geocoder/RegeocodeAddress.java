// Stand-in for AMap's search SDK (com.amap.api.services.geocoder): the address a reverse geocode
// found (formatted address null when none).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
