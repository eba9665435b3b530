/*
 * Exercises the app's other screens and its account flows under Robolectric against the inherited
 * server: ChildUI's title bar, right button and progress bar, link routing in its WebViewClient,
 * WebUI, LoginUI and ErrorUI content, SMS and password login, registration with invite codes, and
 * LoginCookieSynTask. Activities are built through start, which adds the url extra only when one
 * is given. Navigation is read from the application-wide queue of started activities, so
 * drainStarted empties it before a check that must see only the next intent. Values the server
 * records, such as the last SMS code and the last request parameters, drive and verify the flows.
 */
package com.telravel.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.Net;
import com.telravel.mall.req.LoginCookieSynTask;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.ErrorUI;
import com.telravel.mall.ui.LoginUI;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.RegisterUI;
import com.telravel.mall.ui.WebUI;
import com.telravel.mall.util.SharedPreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PagesAndAccountTest extends AppTestBase {

    @Test
    public void childPageShowsTitleRightButtonAndProgress() {
        // The #notitle suffix makes ChildUI hide its top panel.
        String url = Net.getHost() + "/goods/detail.html#notitle";
        ChildUI child = start(ChildUI.class, url);
        WebView wv = child.findViewById(R.id.main_webview);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.GONE, child.findViewById(R.id.top_panel).getVisibility());

        // Calling the chrome client directly plays the page reporting its title.
        wv.getWebChromeClient().onReceivedTitle(wv, "商品详情");
        assertEquals("商品详情", text(child, R.id.title_tv));
        // Text shows in right_tv, and ChildUI.searchicon shows the right image instead; either one
        // calls rightBtnClick in the page.
        child.setRightText("编辑");
        assertEquals("编辑", text(child, R.id.right_tv));
        child.findViewById(R.id.right_tv).performClick();
        assertEquals("javascript:rightBtnClick()", shadowOf(wv).getLastLoadedUrl());
        child.setRightText(ChildUI.searchicon);
        assertEquals(View.VISIBLE, child.findViewById(R.id.right_img).getVisibility());
        // Reloading first makes the next check see the javascript url from the image click, not
        // the one left by the text click.
        wv.loadUrl(url);
        child.findViewById(R.id.right_img).performClick();
        assertEquals("javascript:rightBtnClick()", shadowOf(wv).getLastLoadedUrl());

        View bar = child.findViewById(R.id.progress_bar);
        // Any progress below 100 shows the bar with that value, and 100 hides it.
        wv.getWebChromeClient().onProgressChanged(wv, 50);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(50, ((android.widget.ProgressBar) bar).getProgress());
        wv.getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, bar.getVisibility());

        child.findViewById(R.id.return_btn).performClick();
        assertTrue(child.isFinishing());
    }

    @Test
    public void linkRoutingOpensLoginTabsPagesAndErrorPage() throws Exception {
        // A running MainUI is needed for tab urls to switch its tab.
        MainUI main = start(MainUI.class, (String) null);
        String page = Net.getHost() + "/a/list.html";
        ChildUI child = start(ChildUI.class, page);
        WebView wv = child.findViewById(R.id.main_webview);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Draining here means later nextStarted calls see only intents from the routing below.
        drainStarted();

        // A tab url is intercepted and switches the running main screen to tab 3 instead of
        // loading in the child.
        assertTrue(client.shouldOverrideUrlLoading(wv, Net.getTab3Url()));
        idle();
        assertEquals(activeColor(), ((TextView) main.findViewById(R.id.tab3_tv)).getCurrentTextColor());

        // The login url opens LoginV2UI and also moves the main screen back to tab 1.
        assertTrue(client.shouldOverrideUrlLoading(wv, Net.getLoginUrl()));
        idle();
        assertEquals(LoginV2UI.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(activeColor(), ((TextView) main.findViewById(R.id.tab1_tv)).getCurrentTextColor());

        String other = Net.getHost() + "/b/detail.do";
        // Another page on the host opens a new ChildUI for result with request code 11; without
        // #notitle that page shows its top panel.
        assertTrue(client.shouldOverrideUrlLoading(wv, other));
        ShadowActivity.IntentForResult opened = shadowOf(child).getNextStartedActivityForResult();
        assertEquals(11, opened.requestCode);
        assertEquals(other, opened.intent.getStringExtra("url"));
        ChildUI next = Robolectric.buildActivity(ChildUI.class, opened.intent).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.top_panel).getVisibility());

        // A load error shows the network toast and loads the bundled 404 page, whose asset must
        // exist and be non-empty.
        client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "down", page);
        assertEquals("网络中断了！", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/404.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(child.getAssets().open("404.html").available() > 0);
    }

    @Test
    public void linkRoutingRulesWhiteListCurrentPageMainScreenAndBackground() {
        ActivityController<MainUI> mc = Robolectric.buildActivity(MainUI.class, new Intent()).setup();
        MainUI main = mc.get();
        String host = Net.getHost();
        ChildUI child = start(ChildUI.class, host + "/a/list.html");
        WebView wv = child.findViewById(R.id.main_webview);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        drainStarted();

        // Only the result string is read, so the receiver passed to JsPromptResult does nothing.
        JsPromptResult res = new JsPromptResult(r -> { });
        // The prompt text is a JSON call with method name, argument types and args; its single
        // string argument is itself a JSON array of url prefixes, and success answers code 200
        // with result 0.
        assertTrue(wv.getWebChromeClient().onJsPrompt(wv, page(wv),
                "{\"method\":\"setWhiteList\",\"types\":[\"string\"],\"args\":[\"[\\\"" + host + "/shop/\\\"]\"]}", "", res));
        assertEquals("{\"code\":200,\"result\":0}", res.getStringResult());
        // white-listed prefix and the current page load in place
        for (String url : new String[] {host + "/shop/item.html", host + "/a/list.html"}) {
            // Both urls load in this web view and start no activity.
            assertTrue(client.shouldOverrideUrlLoading(wv, url));
            assertEquals(url, shadowOf(wv).getLastLoadedUrl());
            assertNull(nextStarted());
        }
        // only a prefix counts
        String elsewhere = "https://other.example/go.html?to=" + host + "/shop/item.html";
        // The white-listed url appears inside the query, but the url does not start with it, so a
        // ChildUI is opened for result.
        client.shouldOverrideUrlLoading(wv, elsewhere);
        assertEquals(elsewhere, shadowOf(child).getNextStartedActivityForResult().intent.getStringExtra("url"));
        drainStarted();

        // from the main screen every page opens a child page, white-listed or not
        main.findViewById(R.id.tab2_panel).performClick();
        idle();
        WebView mainWv = main.findViewById(R.id.ws_webview);
        // The main screen's own web view opens a ChildUI even for a white-listed url.
        shadowOf(mainWv).getWebViewClient().shouldOverrideUrlLoading(mainWv, host + "/shop/item.html");
        assertEquals(host + "/shop/item.html", nextStarted().getStringExtra("url"));

        // main screen not in front: a tab url starts it on that tab
        mc.pause();
        // After pause the main screen is not in front, so a tab url starts MainUI with that url in
        // place of switching a tab; building from that intent selects tab 3.
        client.shouldOverrideUrlLoading(wv, Net.getTab3Url());
        idle();
        Intent restart = nextStarted();
        assertEquals(MainUI.class.getName(), restart.getComponent().getClassName());
        assertEquals(Net.getTab3Url(), restart.getStringExtra("url"));
        MainUI again = Robolectric.buildActivity(MainUI.class, restart).setup().get();
        assertEquals(activeColor(), ((TextView) again.findViewById(R.id.tab3_tv)).getCurrentTextColor());
    }

    @Test
    public void otherPagesShowTheirContent() {
        String url = Net.getHost() + "/news/1.html";
        // WebUI loads its url extra into ws_webview.
        WebUI web = start(WebUI.class, url);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.ws_webview)).getLastLoadedUrl());

        // Without a url, LoginUI loads the login url and hides its top panel.
        LoginUI login = start(LoginUI.class, (String) null);
        assertEquals(Net.getLoginUrl(), shadowOf((WebView) login.findViewById(R.id.main_webview)).getLastLoadedUrl());
        assertEquals(View.GONE, login.findViewById(R.id.top_panel).getVisibility());

        // ErrorUI shows the errormsg extra, and without one a default message.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ErrorUI.class).putExtra("errormsg", "订单不存在");
        assertEquals("订单不存在", text(Robolectric.buildActivity(ErrorUI.class, it).setup().get(), R.id.error_tv));
        assertEquals("页面出错了，请稍后再试", text(start(ErrorUI.class, (String) null), R.id.error_tv));
    }

    @Test
    public void loginBySmsCodeStoresUserAndOpensMain() throws Exception {
        LoginV2UI a = start(LoginV2UI.class, (String) null);
        // The protocol link opens a page on the protocol url, and the register link starts
        // RegisterUI.
        a.findViewById(R.id.protocol_tv).performClick();
        assertEquals(Net.getProtocolUrl(), nextStarted().getStringExtra("url"));
        a.findViewById(R.id.register_tv).performClick();
        assertEquals(RegisterUI.class.getName(), nextStarted().getComponent().getClassName());

        setText(a, R.id.user_et, "13900000000");
        TextView send = a.findViewById(R.id.send_vcode_btn);
        // Sending starts a countdown: the button is disabled showing 59s, and after 60 seconds of
        // looper time it shows its label again and is enabled.
        send.performClick();
        waitUntil(() -> !send.isEnabled());
        assertEquals("59s", send.getText().toString());
        assertEquals("发送成功，请注意查看手机!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isEnabled());

        // The code comes from server.lastCode, so the login uses the real code.
        setText(a, R.id.password_et, server.lastCode("13900000000"));
        a.findViewById(R.id.login_btn).performClick();
        // Success finishes the page after storing the token, roleType 30 and user info, then
        // starts MainUI with step 1.
        waitUntil(a::isFinishing);
        assertFalse(SharedPreferencesUtil.getString("USER_APP_TOKEN", "").isEmpty());
        assertEquals("30", SharedPreferencesUtil.getString("USER_ROLE_TYPE", ""));
        assertTrue(SharedPreferencesUtil.getString("USER_INFO_JSON", "").contains("李四"));
        Intent main = nextStarted();
        assertEquals(MainUI.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("step", 0));
    }

    @Test
    public void loginRefusesEmptyPhoneEmptyCodeWrongCodeAndWrongPassword() throws Exception {
        LoginV2UI a = start(LoginV2UI.class, (String) null);
        // Checks run in order: phone first, then code, then the server's verdict.
        a.findViewById(R.id.send_vcode_btn).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        setText(a, R.id.user_et, "13800000000");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        setText(a, R.id.password_et, "123456");
        clickAndWaitToast(a, R.id.login_btn, "验证码错误");

        // Password mode relabels the switch, hides the send button and masks the field.
        a.findViewById(R.id.swith_login_tv).performClick();
        assertEquals("验证码登录", text(a, R.id.swith_login_tv));
        assertEquals(View.GONE, a.findViewById(R.id.send_vcode_btn).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.password_et)).getTransformationMethod() instanceof PasswordTransformationMethod);
        setText(a, R.id.password_et, "000000");
        clickAndWaitToast(a, R.id.login_btn, "密码错误");
        setText(a, R.id.password_et, "123456");
        a.findViewById(R.id.login_btn).performClick();
        waitUntil(a::isFinishing);
        assertEquals("10", SharedPreferencesUtil.getString("USER_ROLE_TYPE", ""));
        // In password mode verCode is still sent, as an empty string.
        assertEquals("", server.lastParams("/api/login/loginCheck").get("verCode"));
    }

    @Test
    public void registerShowsInviterAndLogsIn() throws Exception {
        RegisterUI r = start(RegisterUI.class, (String) null);
        // Entering an invite code looks up the inviter and shows name and head image.
        setText(r, R.id.recommend_et, "ABC123");
        waitUntil(() -> r.findViewById(R.id.invite_panel).getVisibility() == View.VISIBLE);
        assertEquals("张三 邀请你加入", text(r, R.id.invite_user_tv));
        waitUntil(() -> ((ImageView) r.findViewById(R.id.invite_userhead_img)).getDrawable() != null);

        setText(r, R.id.user_et, "13600000000");
        TextView send = r.findViewById(R.id.send_vcode_btn);
        send.performClick();
        waitUntil(() -> !send.isEnabled());
        assertEquals("59s", send.getText().toString());
        setText(r, R.id.password_et, server.lastCode("13600000000"));
        r.findViewById(R.id.register_btn).performClick();
        waitUntil(r::isFinishing);
        assertFalse(SharedPreferencesUtil.getString("USER_APP_TOKEN", "").isEmpty());
        // The invite code is sent with the loginCheck request.
        assertEquals("ABC123", server.lastParams("/api/login/loginCheck").get("inviteCode"));
        assertEquals(MainUI.class.getName(), nextStarted().getComponent().getClassName());

        RegisterUI back = start(RegisterUI.class, (String) null);
        // The login link just finishes the register page.
        back.findViewById(R.id.login_tv).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void registerRefusesEmptyPhoneEmptyCodeWrongCodeAndUnknownInvite() throws Exception {
        RegisterUI r = start(RegisterUI.class, (String) null);
        r.findViewById(R.id.send_vcode_btn).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        setText(r, R.id.user_et, "13600000000");
        r.findViewById(R.id.register_btn).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        setText(r, R.id.password_et, "000000");
        clickAndWaitToast(r, R.id.register_btn, "验证码错误");
        // An unknown invite code shows its toast and leaves the invite panel hidden and the page
        // open.
        setText(r, R.id.recommend_et, "ZZZ999");
        waitUntil(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, r.findViewById(R.id.invite_panel).getVisibility());
        assertFalse(r.isFinishing());
    }

    @Test
    public void loginCookieSyncAcceptsKnownUuidAndShowsRefusal() throws Exception {
        start(MainUI.class, (String) null);
        String phone = "13800000000";
        HttpUtils.sendReqJson(Net.getApiHost() + "/api/custom/access/sendLoginSmsCode", new String[] {"mobileNo"}, phone);
        // The token comes straight from the server, without the login screens.
        String token = HttpUtils.sendReqJson(Net.getApiHost() + "/api/login/loginCheck",
                new String[] {"mobileNo", "verCode"}, phone, server.lastCode(phone)).getJSONObject("data").getString("loginToken");
        sync(token);
        assertFalse(ShadowToast.showedToast("自动登录失败，请重新登录"));
        // An unknown uuid must show the auto-login failure toast, which the valid token above did
        // not.
        sync("no-such-uuid");
        assertTrue(ShadowToast.showedToast("自动登录失败，请重新登录"));
    }

    private static void sync(String uuid) throws Exception {
        LoginCookieSynTask task = new LoginCookieSynTask(uuid);
        task.execute();
        // AsyncTask sets FINISHED only after onPostExecute has run, so the toast checks that
        // follow see its outcome.
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static <T extends Activity> T start(Class<T> cls, String url) {
        // The url extra is left out when url is null, so screens fall back to their own default
        // page.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (url != null) {
            it.putExtra("url", url);
        }
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void clickAndWaitToast(Activity a, int id, String toast) throws Exception {
        // Only the latest toast is compared, so an older toast with the same text does not count.
        a.findViewById(id).performClick();
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String page(WebView wv) {
        // The current url is passed as the prompt's page url.
        return shadowOf(wv).getLastLoadedUrl();
    }

    private static int activeColor() {
        return RuntimeEnvironment.getApplication().getResources().getColor(R.color.tab_menu_active);
    }

    private static Intent nextStarted() {
        // The application-wide queue also holds starts made by any activity, not one shadow's.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drainStarted() {
        // Each call takes one intent off the queue, so the loop stops when it is empty.
        while (nextStarted() != null) {
        }
    }

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
