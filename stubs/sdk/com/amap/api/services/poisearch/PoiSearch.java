// Stand-in for AMap's search SDK (com.amap.api.services.poisearch): keyword search for places handed
// on to Geocoder.getFromLocationName (SharedGeocoder; type and city are not used); the page asked for
// is cut from the geocoder's list and the listener is called on the main looper.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SharedGeocoder;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Context context;
    private final Query query;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        int from = query.pageNum * query.pageSize;
        SharedGeocoder.get(context).getFromLocationName(query.keyword, from + query.pageSize, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                ArrayList<PoiItem> pois = new ArrayList<>();
                // AMap asks its service for one page, but here the page is cut from the geocoder's
                // list: pageNum 1 with pageSize 20 asks for 40 and keeps items 20 to 39. A page
                // past the end comes back empty, and addresses without coordinates are dropped, so
                // a page can be shorter than pageSize.
                for (Address a : addresses.subList(Math.min(from, addresses.size()), addresses.size())) {
                    if (a.hasLatitude() && a.hasLongitude()) {
                        String title = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
                        pois.add(new PoiItem(new LatLonPoint(a.getLatitude(), a.getLongitude()), title, a.getSubLocality()));
                    }
                }
                answer(new PoiResult(query, pois), AMapException.CODE_AMAP_SUCCESS);
            }

            @Override
            public void onError(String message) {
                answer(null, AMapException.CODE_AMAP_SERVICE_UNAVAILABLE);
            }
        });
    }

    private void answer(PoiResult result, int rCode) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, rCode);
            }
        });
    }
}
