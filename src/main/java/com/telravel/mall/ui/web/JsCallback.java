/*
 * Delivers results to a page callback by loading a javascript: URL into the WebView that made the
 * call. With injected name wsapp and id cb1, apply("v") loads
 * javascript:window.wsapp&&window.wsapp.__callback("cb1",["v"]), and the && guard makes the script
 * do nothing when the page lacks that object. apply() throws JsCallbackException when the WebView
 * has already been collected.
 */
package com.telravel.mall.ui.web;

import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;

/**
 * A page function passed to a Java method. apply() calls it back with JSON-encoded arguments:
 * javascript:window.NAME&&window.NAME.__callback("cbN",[args...])
 */
public class JsCallback {
    /**
     * Weak so that a callback held by a background task does not keep a closed page's WebView
     * alive; apply() checks it before anything else.
     */
    private final WeakReference<WebView> webViewRef;
    private final String injectedName;
    private final String callbackId;

    public JsCallback(WebView view, String injectedName, String callbackId) {
        this.webViewRef = new WeakReference<WebView>(view);
        this.injectedName = injectedName;
        this.callbackId = callbackId;
    }

    public void apply(Object... args) throws JsCallbackException {
        final WebView view = webViewRef.get();
        if (view == null) {
            throw new JsCallbackException("the WebView of callback " + callbackId + " is gone");
        }
        // '%' only occurs inside JSON strings; \u0025 keeps it from being read as a URL escape
        String json = JSON.toJSONString(args == null ? new Object[0] : args).replace("%", "\\u0025");
        final String script = "javascript:window." + injectedName + "&&window." + injectedName
                + ".__callback(" + JSON.toJSONString(callbackId) + "," + json + ")";
        // WebView must be driven from the main thread, so from any other thread the load is posted
        // to the view's queue and runs after apply() has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.loadUrl(script);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(script);
                }
            });
        }
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String msg) {
            super(msg);
        }
    }
}
