/*
 * Drives the page-to-Java bridge the way the WebView does, by handing onJsPrompt a JSON message
 * with method, types and args, then checks the answer confirmed on the prompt and the side
 * effects. Answers are JSON with code 200 and a result, or code 500 and an error text.
 * Asynchronous results reach the page as javascript: URLs, read back as the WebView's last loaded
 * URL after the main looper runs.
 */
package com.telravel.mall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.MainWebUI;
import com.telravel.mall.ui.WebUI;
import com.telravel.mall.ui.dialog.FlippingLoadingDialog;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.wxapi.WXEntryActivity;
import com.telravel.mall.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {
    /**
     * Answer for a call that returns nothing: code 200 with a null result.
     */
    static final String OK = "{\"code\":200,\"result\":null}";

    /** Sends one page call through the chrome client as the WebView does; gives the confirmed answer. */
    private static String call(WebView w, String method, String types, String args) {
        JsPromptResult r = new JsPromptResult(x -> { });
        // Arguments are written with single quotes and every ' becomes ", so toast with 'string'
        // and 'hi' sends {"method":"toast","types":["string"],"args":["hi"]}; an escaped \' inside
        // an argument becomes an escaped quote inside a JSON string.
        String msg = ("{'method':'" + method + "','types':[" + types + "],'args':[" + args + "]}").replace('\'', '"');
        // True means the chrome client took the prompt as a bridge call.
        assertTrue(w.getWebChromeClient().onJsPrompt(w, w.getUrl(), msg, "", r));
        return r.getStringResult();
    }

    /**
     * The URL that JsCallback loads for callback id cb1 under the injected name wsapp; args is the
     * JSON array of values.
     */
    private static String cb(String args) {
        return "javascript:window.wsapp&&window.wsapp.__callback(\"cb1\"," + args + ")";
    }

    private static String last(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    /**
     * Opens a ChildUI on a page at the test host, so behaviour limited to that host applies.
     */
    private static ChildUI child() {
        return start(ChildUI.class, new Intent().putExtra("url", Net.getHost() + "/#/page"));
    }

    /**
     * Takes, and removes, the next activity started anywhere in the application.
     */
    private static String started() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Granted up front so permission checks made while the screen starts pass; setup() then
        // runs it through create, start and resume.
        shadowOf(app()).grantPermissions(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION, permission.CAMERA,
                permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE, permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Runs main-looper tasks due within the next second, which delivers callbacks posted from
     * other threads and short delays.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void messagesShowToastsAndDialogs() {
        WebView w = child().webView;
        assertEquals(OK, call(w, "toast", "'string'", "'hi'"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // With a second, number argument the bridge picks the two-argument toast; the text shown
        // is still the first argument.
        assertEquals(OK, call(w, "toast", "'string','number'", "'long',1"));
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        call(w, "alertMsg", "'string'", "'msg'");
        assertEquals("msg", ShadowToast.getTextOfLatestToast());
        // Each row is the declared type, the JSON argument and the expected dialog message, so 7
        // and true show as "7" and "true" under the same title.
        for (String[] a : new String[][] {{"'string'", "'text'", "text"}, {"'number'", "7", "7"}, {"'boolean'", "true", "true"}}) {
            assertEquals(OK, call(w, "alert", a[0], a[1]));
            ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(a[2], d.getMessage());
            assertEquals("what app", d.getTitle());
        }
    }

    @Test
    public void navigationClosesAndOpensPages() {
        ChildUI a = child();
        call(a.webView, "close", "", "");
        assertTrue(a.isFinishing());
        a = child();
        // The argument is the JSON string {"id":1}; closeAndRet returns it unchanged in the "data"
        // extra with result code 11 and finishes the screen.
        call(a.webView, "closeAndRet", "'string'", "'{\\'id\\':1}'");
        assertEquals(11, shadowOf(a).getResultCode());
        assertEquals("{'id':1}".replace('\'', '"'), shadowOf(a).getResultIntent().getStringExtra("data"));
        assertTrue(a.isFinishing());
        ChildUI opener = child();
        // A link to another page on the test host opens a new screen for result instead of loading
        // in place; the test builds that screen from the intent.
        opener.webView.getWebViewClient().shouldOverrideUrlLoading(opener.webView, Net.getHost() + "/next.html");
        ShadowActivity.IntentForResult next = shadowOf(opener).getNextStartedActivityForResult();
        a = start(ChildUI.class, next.intent);
        call(a.webView, "closeAndRefresh", "", "");
        assertTrue(a.isFinishing());
        // Handing the child's result back to the opener must make the opener reload its WebView
        // once.
        shadowOf(opener).receiveResult(next.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(1, shadowOf(opener.webView).getReloadInvocations());
        a = child();
        call(a.webView, "goBack", "", "");
        assertTrue(a.isFinishing());

        a = child();
        // startNewPage opens WebUI and startPage opens ChildUI, with the URL and parameters passed
        // as extras.
        call(a.webView, "startNewPage", "'string','string'", "'http://x/new','p=1'");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebUI.class.getName(), i.getComponent().getClassName());
        assertEquals("http://x/new", i.getStringExtra("url"));
        assertEquals("p=1", i.getStringExtra("params"));
        call(a.webView, "startPage", "'string'", "'http://x/child'");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChildUI.class.getName(), i.getComponent().getClassName());
        assertEquals("http://x/child", i.getStringExtra("url"));
        // canGoBack is forced true so that back is expected to call goBack once.
        shadowOf(a.webView).setCanGoBack(true);
        call(a.webView, "back", "", "");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        call(a.webView, "toMain", "", "");
        assertEquals(MainUI.class.getName(), started());
        call(a.webView, "goLoginPage", "", "");
        assertEquals(LoginV2UI.class.getName(), started());
        // Neither toMain nor goLoginPage finishes the calling screen.
        assertFalse(a.isFinishing());

        login("T1", "{}");
        a = child();
        // While logged in, a link to a host other than the test host must still load without a
        // token header.
        a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, "http://other.example/x");
        assertNull(shadowOf(a.webView).getLastAdditionalHttpHeaders().get("token"));
        // logout clears the token, closes the screen and opens login; a fresh main web screen then
        // loads without a token header.
        call(a.webView, "logout", "", "");
        assertEquals("", SharedPreferencesUtil.getString("USER_APP_TOKEN", ""));
        assertTrue(a.isFinishing());
        assertEquals(LoginV2UI.class.getName(), started());
        WebView shell = start(MainWebUI.class, new Intent()).findViewById(R.id.ws_webview);
        assertNull(shadowOf(shell).getLastAdditionalHttpHeaders().get("token"));
    }

    @Test
    public void storageAndDeviceAnswerThePage() {
        ChildUI a = child();
        WebView w = a.webView;
        // setKeyValue answers 0 at once, while getValueByKey answers only through the callback, so
        // the looper must run before its URL appears.
        assertEquals(ans("0"), call(w, "setKeyValue", "'string','string'", "'k','v'"));
        assertEquals("v", SharedPreferencesUtil.getString("k", ""));
        call(w, "getValueByKey", "'string','function'", "'k','cb1'");
        idle();
        assertEquals(cb("[\"v\"]"), last(w));

        String white = Net.getHost() + "/shop/";
        // After the local \' to \" swap and the later ' to " swap, the argument is a JSON string
        // holding ["<host>/shop/"].
        assertEquals(ans("0"), call(w, "setWhiteList", "'string'", "'[\\'" + white + "\\']'".replace("\\'", "\\\"")));

        // A fixed ANDROID_ID makes the device id in the callback predictable.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        call(w, "getDevInfo", "'function'", "'cb1'");
        idle();
        assertEquals(cb("[\"dev42\",\"2\"]"), last(w));
        // getOsSdk answers in the prompt result itself, not through a callback.
        assertEquals(ans("35"), call(w, "getOsSdk", "", ""));
        call(w, "getCurUi", "'function'", "'cb1'");
        // getCurUi also shows the current class name as a toast before its callback runs.
        assertEquals(ChildUI.class.getName(), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals(cb("[\"" + ChildUI.class.getName() + "\"]"), last(w));
    }

    @Test
    public void pickPhotoUploadsTheChosenImage() throws Exception {
        ChildUI a = child();
        String upload = Net.getHost() + "/upload/image.do";
        // The params argument is the JSON string {"kind":"avatar"}, and onUp names a page function
        // called directly rather than through __callback.
        assertEquals(OK, call(a.webView, "pickPhoto", "'string','string','string'",
                "'" + upload + "','{\\'kind\\':\\'avatar\\'}','onUp'"));
        // Running the looper lets the choice sheet appear; its options are found by their visible
        // text.
        idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        assertNotNull(find(content, "拍照上传"));
        assertNotNull(find(content, "取消"));
        find(content, "从相册选择").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Request code 0 is the one PhotoUtils.selectPhoto uses for the gallery.
        assertEquals(0, pick.requestCode);
        Uri img = Uri.parse("content://media/external/images/media/7");
        // A three-byte body is served for the picked uri, so the server reply should report size 3
        // and echo the kind form field.
        shadowOf(a.getContentResolver()).registerInputStream(img, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(img));
        // The upload runs on a background thread, so the test polls until the page function has
        // been called.
        waitUntil(() -> last(a.webView).startsWith("javascript:onUp("));
        String url = last(a.webView);
        assertTrue(url, url.contains("/uploads/") && url.contains("\"size\":3") && url.contains("\"kind\":\"avatar\""));

        MainWebUI m = start(MainWebUI.class, new Intent());
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        m.startActivityForResult(camera, 1);
        // A cancelled camera result, with a photo path stored, must not start an upload, seen as
        // no loading dialog.
        WsApplication.camearPath = "IMG_1.jpg";
        shadowOf(m).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog() instanceof FlippingLoadingDialog);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * gives the first match or null.
     */
    private static View find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
            if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) {
                return find((ViewGroup) v, text);
            }
        }
        return null;
    }

    @Test
    public void scanQrcodeOpensScannerAndLoadsScannedUrl() {
        MainWebUI m = start(MainWebUI.class, new Intent());
        WebView w = m.findViewById(R.id.ws_webview);
        // The scanner opens for result with request code 15.
        assertEquals(OK, call(w, "openScanQrcode", "", ""));
        ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(15, scan.requestCode);
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Returning the scanner's own result, which holds no scan, must show the decode-failure
        // toast.
        shadowOf(m).receiveResult(scan.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());

        // Only the first URL is on the test host; the other host and the host followed by "1", a
        // different port, are not loaded, so the last loaded URL stays the first one in all three
        // rounds.
        for (String url : new String[] {Net.getHost() + "/#/goods?id=1", "http://other.example/x", Net.getHost() + "1/x"}) {
            call(w, "openScanQrcode", "", "");
            scan = shadowOf(m).getNextStartedActivityForResult();
            Bundle b = new Bundle();
            b.putInt("result_type", 1);
            // The scanned text travels in result_string, with result_type set to 1.
            b.putString("result_string", url);
            shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtras(b));
            assertEquals(Net.getHost() + "/#/goods?id=1", last(w));
        }
    }

    @Test
    public void locationAnswersFixOrMinusOne() {
        // This first screen starts without the location properties, so it answers '-1'; it is
        // destroyed before the second screen asks.
        ActivityController<MainWebUI> closed = Robolectric.buildActivity(MainWebUI.class, new Intent()).setup();
        WebView old = closed.get().findViewById(R.id.ws_webview);
        idle();
        assertEquals(OK, call(old, "getLocationInfo", "'string'", "'onLoc'"));
        idle();
        assertEquals("javascript:onLoc('-1')", last(old));
        closed.pause().stop().destroy();
        // With both properties set a fix is reported as longitude,latitude.
        System.setProperty("baidu.location.longitude", "113.5");
        System.setProperty("baidu.location.latitude", "22.25");
        try {
            WebView w = start(MainWebUI.class, new Intent()).findViewById(R.id.ws_webview);
            call(w, "getLocationInfo", "'string'", "'onLoc'");
            idle();
            assertEquals("javascript:onLoc('113.5,22.25')", last(w));
            // The destroyed screen's WebView must not receive the new fix.
            assertEquals("javascript:onLoc('-1')", last(old));
        } finally {
            // Cleared so that later tests start without a fix.
            System.clearProperty("baidu.location.longitude");
            System.clearProperty("baidu.location.latitude");
        }
    }

    /**
     * Types for alipay: five strings, then the callback.
     */
    private static final String ALI = "'string','string','string','string','string','function'";

    /** Sends wxpay from a page over the main screen and answers as WeChat does; gives the page's callback. */
    private static String wxpay(WebView w) throws Exception {
        assertEquals(OK, call(w, "wxpay", "'object','function'", "{'orderNo':'A1','amt':'0.01'},'cb1'"));
        // The order request runs in the background, so the test waits for the activity launch it
        // ends in.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), i.getComponent().getClassName());
        // Building the entry screen runs its onCreate dispatch, which delivers the result preset
        // on WXAPIFactory.
        Robolectric.buildActivity(WXPayEntryActivity.class, i).setup();
        idle();
        return last(w);
    }

    private static String alipay(WebView w) throws Exception {
        String before = last(w);
        assertEquals(OK, call(w, "alipay", ALI, "'A1','0.01','t','d','http://n','cb1'"));
        // Waits for any new loaded URL, because the payment runs off the main thread.
        waitUntil(() -> !before.equals(last(w)));
        return last(w);
    }

    @Test
    public void paymentGivesResultsToThePage() throws Exception {
        // Reset so that no main screen left by an earlier test is present.
        MainUI.instance = null;
        WebView w = start(MainWebUI.class, new Intent()).findViewById(R.id.ws_webview);
        WXAPIFactory.registeredAppId = null;
        WXAPIFactory.setNextResult(0, null);
        // A WeChat result with errCode 0 reaches the page as the number 0 and an empty message,
        // and paying registers the app id.
        assertEquals(cb("[0,\"\"]"), wxpay(w));
        assertEquals(WsApplication.WX_APP_ID, WXAPIFactory.registeredAppId);
        start(MainUI.class, new Intent());
        // An empty amount is refused before any payment, and the page gets "-1" with an error
        // text.
        call(w, "alipay", ALI, "'A1','','t','d','http://n','cb1'");
        idle();
        assertEquals(cb("[\"-1\",\"参数为空\"]"), last(w));
        // Alipay results arrive as the status string alone, here "9000".
        PayTask.setNextResultStatus("9000");
        assertEquals(cb("[\"9000\"]"), alipay(w));
    }

    @Test
    public void wxloginAnswersThePageAndAppRegisters() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        WebView w = child().webView;
        // The next WeChat response will carry errCode 0 and auth code C0DE.
        WXAPIFactory.setNextResult(0, "C0DE");
        assertEquals(OK, call(w, "wxlogin", "'string'", "'onLogin'"));
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), i.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, i).setup();
        idle();
        // The page function receives errCode, code and device id, each as a quoted string.
        assertEquals("javascript:onLogin('0','C0DE','dev42')", last(w));

        WXAPIFactory.registeredAppId = null;
        // The refresh broadcast must make the app register its app id again.
        app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app().getPackageName()));
        idle();
        assertEquals(WsApplication.WX_APP_ID, WXAPIFactory.registeredAppId);
    }

    @Test
    public void shareAndDialOpenTheirScreens() {
        ChildUI a = child();
        // share and shareSdk behave alike: a chooser around an ACTION_SEND intent, and "1" sent to
        // the callback at once.
        for (String m : new String[] {"share", "shareSdk"}) {
            assertEquals(OK, call(a.webView, m, "'string','string','string','string','function'",
                    "'T','body','http://x/logo.png','http://x/p','cb1'"));
            Intent c = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, c.getAction());
            Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("T", s.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("body http://x/p", s.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("http://x/logo.png", String.valueOf(s.getParcelableExtra(Intent.EXTRA_STREAM)));
            assertEquals(cb("[\"1\"]"), last(a.webView));
        }
        call(a.webView, "dialPhone", "'string'", "'10086'");
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, d.getAction());
        // dialPhone opens the dialer with the number filled in; ACTION_DIAL places no call.
        assertEquals("tel:10086", d.getDataString());
    }

    @Test
    public void parametersPassBetweenPageAndJava() {
        WebView w = child().webView;
        // Results come back as JSON, so a returned string appears quoted.
        assertEquals(ans("'name: mall'"), call(w, "passJson2Java", "'object'", "{'name':'mall'}"));
        assertEquals(ans("[{'boolField':true,'intField':1,'strField':'mine str'}]"), call(w, "retJavaObject", "", ""));
        // The same name resolves to different Java methods by declared type: number 5 returns 5,
        // string '5' returns "5".
        assertEquals(ans("5"), call(w, "overloadMethod", "'number'", "5"));
        assertEquals(ans("'5'"), call(w, "overloadMethod", "'string'", "'5'"));
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so this checks that the value
        // is passed as a long without being rounded to ...992.
        assertEquals(ans("9007199254740993"), call(w, "passLongType", "'number'", "9007199254740993"));
        assertEquals(ans("{'a':1}"), call(w, "retBackPassJson", "'object'", "{'a':1}"));
        // With a delay of 2, the callback has not run after one second of looper time and has run
        // after two.
        assertEquals(OK, call(w, "delayJsCallBack", "'number','string','function'", "2,'later','cb1'"));
        idle();
        assertNotEquals(cb("[\"later\"]"), last(w));
        idle();
        assertEquals(cb("[\"later\"]"), last(w));
    }

    /**
     * Expected success answer with the given JSON result, written with single quotes.
     */
    private static String ans(String result) {
        return ("{'code':200,'result':" + result + "}").replace('\'', '"');
    }

    @Test
    public void bridgeChoosesOverloadByTypesAndRefusesUnknownCalls() {
        WebView w = child().webView;
        // A null argument declared as 'null' still finds an overload, which returns null.
        assertEquals(ans("null"), call(w, "overloadMethod", "'null'", "null"));
        // An unknown name and a known name with the wrong number of arguments both fail lookup
        // with code 500.
        for (String[] c : new String[][] {{"nope", "", ""}, {"toast", "'string'", ""}}) {
            String r = call(w, c[0], c[1], c[2]);
            assertTrue(r, r.startsWith("{\"code\":500,\"result\":\"method not found: " + c[0]));
        }
        // A method that is found but fails on a null object answers code 500 with "call failed".
        assertTrue(call(w, "passJson2Java", "'null'", "null").startsWith("{\"code\":500,\"result\":\"call failed"));
        JsPromptResult r = new JsPromptResult(x -> { });
        // Prompt text that is not a bridge message is left to the WebView's default prompt
        // handling, which the false return signals.
        assertFalse(w.getWebChromeClient().onJsPrompt(w, w.getUrl(), "your name?", "", r));
    }
}
