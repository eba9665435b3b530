/*
 * Static actions that web pages invoke on the native app, each taking the calling WebView as its
 * first argument and using its Context to reach the hosting activity. Results go back to the page
 * in one of three ways: a plain return value, a JsCallback applied on the UI thread, or
 * WsWebView.callFunction with a JavaScript function name supplied by the page. Several methods
 * close a ChildUI with an activity result, so the previous screen reads the outcome from the
 * Intent extras. Login, payment, location and photo picking go through WsApplication, MainUI or
 * MainWebUI singletons, and photo picking first leaves its upload settings in WsApplication static
 * fields.
 */
package com.telravel.mall.ui.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.telravel.mall.WsApplication;
import com.telravel.mall.libary.widget.ActionSheet;
import com.telravel.mall.pay.PayApiUtils;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.MainWebUI;
import com.telravel.mall.ui.WebUI;
import com.telravel.mall.ui.base.BaseFragmentUI;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.ui.base.IBaiduLocation;
import com.telravel.mall.ui.base.ILoginCallback;
import com.telravel.mall.ui.base.IPayCallback;
import com.telravel.mall.util.DeviceUtils;
import com.telravel.mall.util.PhotoUtils;
import com.telravel.mall.util.ShareSdkUtil;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;
import com.telravel.mall.util.TaskExecutor;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  public Method List in JsBride
 *      1.img参数, imgcode返回
 *      2.html页面跳转
 */
public class JSBrideScope {
    /**
     * Holds the WebView from the most recent call to close, closeAndRet, openMap, openScanQrcode,
     * getLocationInfo or closeAndRefresh; the other methods leave it unchanged.
     */
    private static WebView webWiew;

    /**
     * 无scope 函数调用, 提示数据
     * @param webview
     * @param text
     */
    public static void toast(WebView webview, String text) {
        // Shows a short toast in the WebView's context and returns nothing to the page.
        Toast.makeText(webview.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     *  无scope 函数调用 返回数据
     * @param webview
     * @param text
     */
    public static void alertMsg(WebView webview, String text) {
        Toast.makeText(webview.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * html关闭当前页
     * @param webview
     */
    public static void close(WebView webview) {
        JSBrideScope.webWiew = webview;

        // Finishes the screen only when the WebView is hosted by a ChildUI; in any other activity
        // the call does nothing.
        if(webview.getContext() instanceof ChildUI) {
            ((ChildUI) webview.getContext()).finish();
        }
    }

    /**
     * html关闭比当前页
     * @param webview
     * @param paramsStr 返回参数
     */
    public static void closeAndRet(WebView webview, String paramsStr) {
        JSBrideScope.webWiew = webview;

        // The caller receives result code 11 and reads the page's string from the "data" extra;
        // outside a ChildUI nothing happens.
        if(webview.getContext() instanceof ChildUI) {
            Intent intent = new Intent();
            intent.putExtra("data", paramsStr);

            ((ChildUI) webview.getContext()).setResult(11, intent);
            ((ChildUI) webview.getContext()).finish();
        }
    }

    /**
     * html打开地图
     * @param webview
     */
    public static void openMap(WebView webview) {
        JSBrideScope.webWiew = webview;
        //TODO add open map
    }


    /**
     * html打开二维码扫描
     * @param webview
     */
    public static void openScanQrcode(WebView webview) {
        JSBrideScope.webWiew = webview;
        // Assumes the context is an Activity; the scan result comes back to that activity's
        // onActivityResult under MainWebUI.REQUEST_CODE, not to the page.
        Intent intent = new Intent(webview.getContext(), CaptureActivity.class);
        ((Activity) webview.getContext()).startActivityForResult(intent, MainWebUI.REQUEST_CODE);
    }

    /**
     * 获取定位信息
     * @param webview
     * @param callfn
     */
    public static void getLocationInfo(WebView webview, final String callfn) {
        JSBrideScope.webWiew = webview;
        // The WebView must be a WsWebView, otherwise this cast throws before any location request
        // starts.
        final WsWebView wsWebView = (WsWebView) webview;

        // The location is always requested through the MainWebUI singleton, whichever activity
        // hosts this WebView.
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {

                //TODO 区分不同ui
                MainWebUI.getInstance().startLocation(new IBaiduLocation() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // "-1" is sent when the location is null or the server reported an error;
                        // otherwise longitude comes first, e.g. 116.4 and 39.9 become
                        // "116.4,39.9".
                        String retf = "-1";

                        if(location != null && location.getLocType() != BDLocation.TypeServerError) {
                            retf = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
                        }
                        final String code = retf;

                        // The result reaches the page's named function 500 ms after the location
                        // arrives, on the UI thread.
                        TaskExecutor.scheduleTaskOnUiThread(500, new Runnable() {
                            @Override
                            public void run() {
                                //ret to html
                                wsWebView.callFunction(callfn, code);
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * 关闭当前页面并且刷新前一页
     * @param webview
     */
    public static void closeAndRefresh(WebView webview) {
        JSBrideScope.webWiew = webview;

        // Only a ChildUI host is closed; the caller sees RESULT_OK with extra "refresh" set to 1.
        if(webview.getContext() instanceof ChildUI) {
            ChildUI childUI = (ChildUI) webview.getContext();

            Intent intent = new Intent();
            intent.putExtra("refresh", 1);

            childUI.setResult(Activity.RESULT_OK, intent);
            childUI.finish();
        }
    }

    /**
     * 返回当前ui name
     * @param webview
     * @param jsCallback
     */
    public static void getCurUi(final WebView webview, final JsCallback jsCallback) {

        // The class name is shown as a toast and also sent to the callback, so the page gets the
        // same string it displays.
        Toast.makeText(webview.getContext(), webview.getContext().getClass().getName(), Toast.LENGTH_SHORT).show();

        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null callback just skips the reply, and a callback failure is only printed.
                if (jsCallback != null) {
                    try {
                        jsCallback.apply(webview.getContext().getClass().getName());
                    } catch (JsCallback.JsCallbackException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 微信支付
     * @param webview
     * @param payParams
     * @param jsCallback
     */
    public static void wxpay(WebView webview, JSONObject payParams, final JsCallback jsCallback) {
        // The payment outcome arrives through IPayCallback and is forwarded unchanged as (cmd,
        // code).
        WsApplication.getInstance().sendWxpay(payParams, new IPayCallback() {
            @Override
            public void result(final int cmd, final String code) {
                // Moves the reply onto the UI thread before applying the JsCallback.
                TaskExecutor.runTaskOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(jsCallback != null) {
                            try {
                                jsCallback.apply(cmd, code);
                            } catch (JsCallback.JsCallbackException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 退出
     * @param webview
     */
    public static void logout(WebView webview) {
        //1.clear save data
        SharedPreferencesUtil.clearSharedPreferences(webview.getContext());

        //2.show login page
        WsApplication.getInstance().toLogin(true);
    }

    /**
     * 启动新页面
     * @param webview
     * @param newUrl
     * @param params
     */
    public static void startNewPage(WebView webview, String newUrl, String params) {
        // Opens a WebUI with both the target URL and a raw params string as extras, leaving the
        // current page open.
        Intent intent = new Intent(webview.getContext(), WebUI.class);
        intent.putExtra("url", newUrl);
        intent.putExtra("params", params);

        webview.getContext().startActivity(intent);
    }

    /////////////////////////////////////////////////////
    ////////////    微信、QQ等登陆分享支付、定位      ////////////
    /////////////////////////////////////////////////////


    //for share、login、pay、location
    private static void showCustomDialog(WebView webView) {
        // Shows the host's progress dialog when the context is a BaseFragmentUI or BaseUI;
        // BaseFragmentUI is checked first, and other contexts get no dialog.
        Context context = webView.getContext();

        if(context instanceof BaseFragmentUI) {
            BaseFragmentUI baseFragmentUI = (BaseFragmentUI) context;
            if(baseFragmentUI != null) {
                baseFragmentUI.showCustomDialog();
            }

        } else if(context instanceof BaseUI) {
            BaseUI baseUI = (BaseUI) context;
            if(baseUI != null) {
                baseUI.showCustomDialog();
            }
        }
    }
    /**
     * Mirrors showCustomDialog with the same type checks, so the dialog is dismissed on the same
     * host type that showed it.
     */
    private static void hideCustomDialog(WebView webView) {
        Context context = webView.getContext();

        if(context instanceof BaseFragmentUI) {
            BaseFragmentUI baseFragmentUI = (BaseFragmentUI) context;
            if(baseFragmentUI != null) {
                baseFragmentUI.dismissCustomDialog();
            }

        } else if(context instanceof BaseUI) {
            BaseUI baseUI = (BaseUI) context;
            if(baseUI != null) {
                baseUI.dismissCustomDialog();
            }
        }

    }

    /**
     * 微信登陆
     * @param webView
     * @param jsCallback
     */
    public static void wxlogin(final WebView webView, final String jsCallback) {
        // The dialog stays up until the login result arrives and is hidden on the UI thread before
        // the page is called.
        showCustomDialog(webView);

        WsApplication.getInstance().toWxLogin(new ILoginCallback() {
            @Override
            public void result(final int cmd, final String code) {
                TLog.i("cmd:" + cmd);
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideCustomDialog(webView);

                        // The page's function receives three strings: cmd as text, the login code
                        // and the device id.
                        String imeiCode = DeviceUtils.getDeviceId();

                        ((WsWebView)webView).callFunction(jsCallback, String.valueOf(cmd), code, imeiCode);
                    }
                });
            }
        });

    }

    /**
     * Hands title, content, logo, url and the callback straight to ShareSdkUtil; shareSdk below
     * does exactly the same.
     */
    public static void share(WebView webView, String title, String content, String logo, String url, JsCallback callfn) {
        TLog.i("分享!");
        ShareSdkUtil.showShare(webView.getContext(), title, content, logo, url, callfn);
    }

    public static void dialPhone(WebView webView, String remoteNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in, e.g. "123" becomes "tel:123";
        // the user still has to place the call.
        intent.setData(Uri.parse("tel:" + remoteNumber));

        webView.getContext().startActivity(intent);
    }


    /**
     * Same as share, kept under a second name for pages that call shareSdk.
     */
    public static void shareSdk(WebView webView, String title, String content, String logo, String url, JsCallback callfn) {
        TLog.i("分享!");
        ShareSdkUtil.showShare(webView.getContext(),title, content, logo, url, callfn);
    }

    public static void alipay(final WebView webView, final String orderNo, final String amt, final String title,
                              final String detail, final String notifyUrl, final JsCallback callfn) {
        // detail is not part of this blank check; if orderNo, amt, title or notifyUrl is blank,
        // the page gets ("-1", "参数为空") on the UI thread and no payment starts.
        if(StringUtils.hasBlank(orderNo, amt, title, notifyUrl)) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(callfn != null) {
                        try {
                            callfn.apply("-1", "参数为空");
                        } catch (JsCallback.JsCallbackException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return ;
        }


        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Payment always runs against the MainUI singleton activity, not the WebView's own
                // context.
                PayApiUtils.payByAlipay(MainUI.getInstance(), orderNo, amt, title, detail, notifyUrl, new IWebCallback() {

                    @Override
                    public void callback(Object... args) {

                        // Only the first result value is forwarded, as a string; with no values
                        // the callback is applied with no arguments.
                        if(args != null && args.length > 0) {
                            if(callfn != null) {
                                try {
                                    callfn.apply(args[0].toString());
                                } catch (JsCallback.JsCallbackException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if(callfn != null) {
                                try {
                                    callfn.apply();
                                } catch (JsCallback.JsCallbackException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public static void getDevInfo(WebView webView, final JsCallback jsCallback) {

        // Replies after 10 ms on the UI thread with the device id followed by the fixed string
        // "2".
        TaskExecutor.scheduleTaskOnUiThread(10, new Runnable() {
            @Override
            public void run() {
                String imeiCode = DeviceUtils.getDeviceId();
                try {
                    // jsCallback is used without a null check here.
                    jsCallback.apply(imeiCode, "2");
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves navigation entirely to WsApplication.toMain; the WebView is not used.
     */
    public static void toMain(WebView webView) {
        WsApplication.getInstance().toMain();
    }

    public static void goLoginPage(WebView webView) {
        WsApplication.getInstance().toLogin();
    }

    /****************************  end   *********************************/

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// 以下为新增webview特性测试     /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * 无scope 函数调用, 提示数据
     * @param webview
     * @param text
     */
    public static void toast(WebView webview, String text, int duration) {
        // The duration is passed straight to Toast.makeText, so the page is expected to send
        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(webview.getContext(), text, duration).show();
    }

    /**
     * java层回调alert dialog
     * @param webview
     * @param alertMsg
     */
    public static void alert(WebView webview, String alertMsg) {
        //default alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(webview.getContext());
        builder.setTitle("what app");
        builder.setMessage(alertMsg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so back presses and outside taps are ignored; only the OK button closes
        // it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    //for overload method
    public static void alert(WebView webview, int val) {
        // Converts the number to text and reuses the string alert, e.g. 5 shows "5".
        alert(webview, String.valueOf(val));
    }

    //for overload method
    public static void alert(WebView webview, boolean val) {
        alert(webview, String.valueOf(val));
    }

    /**
     * @param webview
     * @return
     */
    public static int getOsSdk(WebView webview) {
        // Returns the device API level directly to the page as an int.
        return android.os.Build.VERSION.SDK_INT;
    }


    public static int setKeyValue(WebView webview, String key, String val) {
        // Saves into the app's shared preferences and always returns 0, whether or not the key
        // existed.
        SharedPreferencesUtil.putString(key, val);
        return 0;
    }


    public static int setWhiteList(WebView webview, String url) {

        // Stores the page's string as-is under the fixed key "WHITEURL_LIST_JSON", replacing any
        // earlier value.
        SharedPreferencesUtil.putString("WHITEURL_LIST_JSON", url);
        return 0;
    }

    public static void getValueByKey(WebView webview, final String key, final JsCallback jsCallback)
    {

        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing key yields an empty string, so the page cannot tell a missing key
                    // from an empty value.
                    String val = SharedPreferencesUtil.getString(key, "");

                    jsCallback.apply(val);
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * android finish()
     * @param webview
     */
    public static void goBack(WebView webview) {
        // Finishes any Activity host, unlike close, which only acts on a ChildUI.
        if(webview.getContext() instanceof Activity) {
            ((Activity)webview.getContext()).finish();
        }
    }

    /**
     * android start uri
     * @param webview
     * @param url
     */
    public static void startPage(WebView webview, String url) {
        // Opens a ChildUI with only a "url" extra; unlike startNewPage it sends no params.
        Intent intent = new Intent(webview.getContext(), ChildUI.class);

        intent.putExtra("url", url);

        webview.getContext().startActivity(intent);
    }

    /**
     * webview go back
     * @param webview
     */
    public static void back(WebView webview) {

        TLog.i("webview goback!:" + webview.canGoBack());

        // Steps back only within the WebView's own history; on the first page nothing happens and
        // the activity stays open.
        if(webview.canGoBack()) {
            webview.goBack();
        }
    }


    //==========================对JavaScript参数传递的支持===================

    //1.passing JSON parameters to Java code
    public static String passJson2Java(WebView webview, JSONObject jsonObject) {
        // Only one entry is read, whichever key the key set yields first, e.g. {"a":"1"} returns
        // "a: 1"; an empty object returns null.
        Set<String> set =  jsonObject.keySet();

        Iterator iter =  set.iterator();

        String ret = null;
        // Checks hasNext before reading, so an empty object skips this block and leaves ret null.
        if(iter.hasNext()) {
            String key = iter.next().toString();

            String val = jsonObject.getString(key);

            ret = key + ": " + val;
        }

        return ret;
    }

    /**
     * case returned JS Object in java code
     * @param webview
     * @return
     */
    public static List<RetJavaObj> retJavaObject(WebView webview) {
        // Builds a fixed sample object with 1, "mine str" and true and returns it inside a
        // one-element list.
        RetJavaObj retJavaObj = new RetJavaObj();
        retJavaObj.intField = 1;
        retJavaObj.strField = "mine str";
        retJavaObj.boolField = true;

        List<RetJavaObj> mList = new ArrayList<RetJavaObj>();
        mList.add(retJavaObj);

        return mList;
    }

    /**
     *
     * @param webview
     * @param seconds delay seconds
     * @param backMsg callback msg
     * @param jsCallback
     */
    public static void delayJsCallBack(WebView webview, int seconds, final String backMsg, final JsCallback jsCallback) {
        // Seconds are turned into milliseconds, e.g. 3 schedules the reply after 3000 ms, and
        // backMsg is returned unchanged.
        TaskExecutor.scheduleTaskOnUiThread(seconds * 1000, new Runnable() {
            @Override
            public void run() {
                try {
                    jsCallback.apply(backMsg);
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void pickPhoto(final WebView webView, String uploadFileUrl, String uploadParams, String uploadCallback) {
        // The upload URL, params and callback name are stored in WsApplication static fields
        // before the sheet opens, replacing any values from an earlier pick.
        WsApplication.uploadFileUrl = uploadFileUrl;
        WsApplication.uploadParams = uploadParams;
        WsApplication.uploadCallback = uploadCallback;

        // The host must be a BaseFragmentUI, because the action sheet needs its support fragment
        // manager; any other context makes this cast throw.
        uploadImg((BaseFragmentUI) webView.getContext());

    }

    /**
     * 照相和相册的选择
     * @param activity
     */
    private static void uploadImg(final BaseFragmentUI activity){

        // Offers two actions plus cancel; dismissing or cancelling the sheet does nothing.
        ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照上传","从相册选择")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {   // 参数index 对应 setOtherButtonTitles中的索引值
                // Index 0 is the first title, take a photo, and its file path is kept in
                // WsApplication.camearPath; index 1 opens the album picker.
                if (index == 0) {
                    WsApplication.camearPath = PhotoUtils.handleTackPicture(activity);
                }else if (index == 1) {
                    PhotoUtils.selectPhoto(activity);
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }
        }).show();
    }

    ///////////////////////////////////////////////////
    //////////////  java method overload ///////////////
    ///////////////////////////////////////////////////

    public static int overloadMethod(WebView webview, int val) {
        // Returns the argument unchanged; the String overload below does the same for text.
        return val;
    }

    public static String overloadMethod(WebView webview, String strVal) {
        return strVal;
    }



    /**
     * Carries plain public fields with no accessors, filled in directly by retJavaObject.
     */
    public static class RetJavaObj {
        public int intField;
        public String strField;
        public boolean boolField;
    }

    //////////////////////////////////////////////////
    //////////////////////////////////////////////////


    public static long passLongType(WebView webView, long val) {
        // Returns the long unchanged, so the page can check how a long argument arrives and comes
        // back.
        return val;
    }

    /**
     * 测试java层返回参数到js
     * @param webview
     * @param jsonObject
     * @return
     */
    public static JSONObject retBackPassJson(WebView webview, JSONObject jsonObject) {
        // Returns the same JSONObject the page passed in, without changing it.
        return jsonObject;
    }
}
