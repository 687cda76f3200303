// Stand-in for AMap's location SDK (com.amap.api.location): hands on to Android's LocationManager
// (every enabled provider but the passive one, at the option's interval). Each fix reaches the
// listener on the main looper as an AMapLocation, with address fields from SharedGeocoder when the
// option asks for them. With the cache enabled, startLocation first replays the newest last known
// fix. No permission: one fix with error code 1. Nothing is delivered after stop/onDestroy.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.SharedGeocoder;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationListener updates = this::onFix;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private int session;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
        if (started) {
            register(false);
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        session++;
        register(option.locationCacheEnable);
    }

    public void stopLocation() {
        started = false;
        session++;
        manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void register(boolean replayCache) {
        manager.removeUpdates(updates);
        try {
            Location cached = null;
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, option.interval, 0f, updates, Looper.getMainLooper());
                Location last = replayCache ? manager.getLastKnownLocation(provider) : null;
                if (last != null && (cached == null || last.getTime() > cached.getTime())) {
                    cached = last;
                }
            }
            if (cached != null) {
                Location fix = cached;
                int s = session;
                mainHandler.post(() -> {
                    if (s == session) {
                        onFix(fix);
                    }
                });
            }
        } catch (SecurityException e) {
            // A missing permission is reported here with error code 1; the AMap SDK reports a
            // missing location permission as error code 12.
            deliver(new AMapLocation(LocationManager.GPS_PROVIDER, 1, "缺少定位权限"), session);
        }
    }

    private void onFix(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        int s = session;
        if (!option.needAddress) {
            deliver(location, s);
            return;
        }
        SharedGeocoder.get(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                if (!addresses.isEmpty()) {
                    location.setAddress(addresses.get(0));
                }
                deliver(location, s);
            }

            @Override
            public void onError(String message) {
                deliver(location, s);
            }
        });
    }

    private void deliver(AMapLocation location, int s) {
        mainHandler.post(() -> {
            if (s != session || listener == null) {
                return;
            }
            if (option.onceLocation) {
                stopLocation();
            }
            listener.onLocationChanged(location);
        });
    }
}
