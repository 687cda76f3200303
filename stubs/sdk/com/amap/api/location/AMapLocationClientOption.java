// Stand-in for AMap's location SDK (com.amap.api.location): settings of an AMapLocationClient. Only
// interval, needAddress, onceLocation and locationCacheEnable matter here; the rest tune AMap's
// network positioning, which this stand-in does not have.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    public enum AMapLocationProtocol { HTTP }

    public enum GeoLanguage { DEFAULT }

    long interval = 2000;
    boolean needAddress = true;
    boolean onceLocation;
    boolean locationCacheEnable = true;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setLocationCacheEnable(boolean enable) {
        locationCacheEnable = enable;
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setGpsFirst(boolean gpsFirst) {
    }

    public void setHttpTimeOut(long timeout) {
    }

    public void setOnceLocationLatest(boolean latest) {
    }

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }

    public void setSensorEnable(boolean enable) {
    }

    public void setWifiScan(boolean enable) {
    }

    public void setGeoLanguage(GeoLanguage language) {
    }
}
