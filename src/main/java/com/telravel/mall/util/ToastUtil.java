/*
 * Shows toasts with the application context, short for show and long for showMessage, so they do
 * not depend on any activity staying open.
 */
package com.telravel.mall.util;

import android.widget.Toast;

import com.telravel.mall.WsApplication;

public class ToastUtil {

    public static void show(String msg) {
        Toast.makeText(WsApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(String msg) {
        Toast.makeText(WsApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }
}
