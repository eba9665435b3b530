// Stand-in for the Baidu location SDK (com.baidu.location) so the app runs without it.
// The device: each start() reports, on the main thread, the fix given by the system properties
// baidu.location.longitude / baidu.location.latitude (loc type 61), else no fix (loc type 167).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    public static final String PROP_LONGITUDE = "baidu.location.longitude";
    public static final String PROP_LATITUDE = "baidu.location.latitude";

    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean started;
    private volatile BDLocation lastKnown;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        final BDLocation location = readFix();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    lastKnown = location;
                }
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    /** The last reported fix with a position, else null. */
    public BDLocation getLastKnownLocation() {
        return lastKnown;
    }

    private static BDLocation readFix() {
        BDLocation location = new BDLocation();
        String lng = System.getProperty(PROP_LONGITUDE);
        String lat = System.getProperty(PROP_LATITUDE);
        try {
            if (lng != null && lat != null) {
                location.setLongitude(Double.parseDouble(lng.trim()));
                location.setLatitude(Double.parseDouble(lat.trim()));
                location.setLocType(BDLocation.TypeGpsLocation);
                return location;
            }
        } catch (NumberFormatException e) {
            // not a position: no fix
        }
        location.setLongitude(0);
        location.setLatitude(0);
        location.setLocType(BDLocation.TypeServerError);
        return location;
    }
}
