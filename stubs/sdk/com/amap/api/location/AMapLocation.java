// Stand-in for AMap's location SDK (com.amap.api.location): an Android fix plus the address fields
// (from android.location.Geocoder; "" when unknown) and an error code (0 = success).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    int errorCode;
    String errorInfo = "success";
    String city = "";
    String address = "";
    String poiName = "";
    String aoiName = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    void setAddress(Address a) {
        city = text(a.getLocality());
        address = a.getMaxAddressLineIndex() >= 0 ? text(a.getAddressLine(0)) : "";
        poiName = text(a.getFeatureName());
        aoiName = text(a.getPremises());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getAoiName() {
        return aoiName;
    }
}
