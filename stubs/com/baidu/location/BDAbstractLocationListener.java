// Stand-in for the Baidu location SDK (com.baidu.location) so the app runs without it.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
