/*
 * Reads and writes one private preferences file named wsapp through the application context.
 * commit() writes synchronously, so a value is stored before the call returns. Login state is only
 * whether the USER_APP_TOKEN entry is non-blank.
 */
package com.telravel.mall.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.telravel.mall.WsApplication;

public class SharedPreferencesUtil {
    private static final String NAME = "wsapp";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences(WsApplication.getInstance()).getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences(WsApplication.getInstance()).edit().putString(key, value).commit();
    }

    /**
     * 读取保存的JSON为对象, 无值或解析失败返回null
     */
    public static <T> T getObject(String key, Class<T> clazz) {
        String json = getString(key, "");
        // A stored value holding only whitespace counts as absent.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isLogin() {
        return StringUtils.isNotBlank(getString("USER_APP_TOKEN", ""));
    }

    /**
     * Removes every key in the file, the token included, so isLogin() is false afterwards.
     */
    public static void clearSharedPreferences(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
