// Stand-in for AMap's search SDK (com.amap.api.services.geocoder): reverse geocoding handed on to
// android.location.Geocoder (SharedGeocoder); the listener is called on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.SharedGeocoder;

import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "amap";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        SharedGeocoder.get(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                Address a = addresses.isEmpty() ? null : addresses.get(0);
                // Only the first address line is kept, so the result holds no province, city or
                // district as AMap's RegeocodeAddress does; no address, or one with no lines,
                // gives a null formatted address.
                String line = a != null && a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                answer(new RegeocodeResult(new RegeocodeAddress(line)), AMapException.CODE_AMAP_SUCCESS);
            }

            @Override
            public void onError(String message) {
                answer(null, AMapException.CODE_AMAP_SERVICE_UNAVAILABLE);
            }
        });
    }

    private void answer(RegeocodeResult result, int rCode) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, rCode);
            }
        });
    }
}
