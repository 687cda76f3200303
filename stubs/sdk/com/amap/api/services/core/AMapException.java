// Stand-in for AMap's search SDK (com.amap.api.services.core): search errors and result codes.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 0;
    public static final int CODE_AMAP_SERVICE_UNAVAILABLE = 1;
}
