/*
 * Wraps one LocationClient built from the given context, and forwards listener registration,
 * start, stop and last-known-location calls to it. registerListener rejects null and reports
 * whether it registered. The other calls pass straight through without checks.
 */
package com.telravel.mall.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

/**
 * 百度定位服务
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
    }

    public boolean registerListener(BDAbstractLocationListener listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    /** 开始定位, 每次调用发起一次定位 */
    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }

    public BDLocation getLastKnownLocation() {
        return client.getLastKnownLocation();
    }
}
