/*
 * Logs at info level under one tag; String.valueOf turns a null message into "null".
 */
package com.telravel.mall.util;

import android.util.Log;

public class TLog {
    private static final String TAG = "wsapp";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
