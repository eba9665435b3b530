/*
 * Reads the Android ID through the application singleton and the app's own version code;
 * getAppVersionCode returns 0 when the package lookup throws, so 0 means unknown.
 */
package com.telravel.mall.util;

import android.content.Context;
import android.provider.Settings;

import com.telravel.mall.WsApplication;

public class DeviceUtils {

    public static String getDeviceId() {
        return Settings.Secure.getString(WsApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
