/*
 * Holds the process-wide state: onCreate saves the singleton, builds the location service and the
 * WeChat API handle, tracks each live activity through lifecycle callbacks, and chains a crash
 * handler in front of the previous one. The navigation helpers start the login or main screen from
 * the application context, and can finish every tracked activity first. WeChat pay and login store
 * the caller's callback in a public field before sending the request, so only the latest callback
 * is kept and a second request replaces the first one's callback.
 */
package com.telravel.mall;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.Net;
import com.telravel.mall.req.SendWxPayTask;
import com.telravel.mall.service.LocationService;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.base.ILoginCallback;
import com.telravel.mall.ui.base.IPayCallback;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class WsApplication extends Application {
    public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    /**
     * Assigned in onCreate, so getInstance returns null if called before the application has been
     * created.
     */
    private static WsApplication instance;

    public static String uploadFileUrl;
    public static String uploadParams;
    public static String uploadCallback;
    public static String camearPath;

    public LocationService locationService;
    public IWXAPI msgPayApi;
    /** 微信支付、登录结果回调, 由wxapi入口页面交回 */
    public IPayCallback payCallback;
    public ILoginCallback loginCallback;

    /**
     * Holds activities from onActivityCreated until onActivityDestroyed, which is the set that
     * finishAll closes.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    public static WsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code later in onCreate can already reach getInstance.
        instance = this;
        locationService = new LocationService(getApplicationContext());
        msgPayApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activities.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });
        // 崩溃日志保存到CRASH_LOG_CONTENT, 下次启动时上传
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before it is replaced, so the platform's normal crash
        // handling still runs after the trace is saved.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Overwrites any earlier saved trace, so only the latest crash is kept.
                SharedPreferencesUtil.putString("CRASH_LOG_CONTENT", Log.getStackTraceString(ex));
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    public void finishAll() {
        // Loops over a copy, so destroy callbacks that remove entries from the live list cannot
        // disturb the loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    public void toLogin() {
        toLogin(false);
    }

    /**
     * @param clearAll 退出登录后关闭所有页面
     */
    public void toLogin(boolean clearAll) {
        // With clearAll, the existing screens are asked to finish before the login screen starts,
        // so the user cannot go back to them.
        if (clearAll) {
            finishAll();
        }
        Intent intent = new Intent(this, LoginV2UI.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity runs on the application context,
        // not on an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void toMain() {
        Intent intent = new Intent(this, MainUI.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void sendWxpay(JSONObject payParams, IPayCallback callback) {
        payCallback = callback;
        // A null payParams is sent as an empty string body. The task targets the prepay path on
        // whatever host Net returns at call time.
        new SendWxPayTask(Net.getHost() + "/pay/wxpay/prepay.do", payParams == null ? "" : payParams.toJSONString()).execute();
    }

    public void toWxLogin(ILoginCallback callback) {
        // The callback is stored before the request goes out, so it is already in place when the
        // answer is handed back.
        loginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        // Asks for user-info scope. The state string goes out with the request and comes back with
        // the answer.
        req.scope = "snsapi_userinfo";
        req.state = "wsapp";
        msgPayApi.sendReq(req);
    }
}
