/*
 * Single-method callback that receives one location result.
 */
package com.telravel.mall.ui.base;

import com.baidu.location.BDLocation;

public interface IBaiduLocation {
    void onReceiveLocation(BDLocation location);
}
