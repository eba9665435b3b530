/*
 * A web view that applies one fixed configuration when it is built and attaches a header map to
 * every single-argument load. Every constructor runs initConfig, which creates and installs the
 * chrome client and the URL-routing client. The fragment is passed to the chrome client when the
 * view is built, while the field is still null, so setCurFragment must be called afterwards to
 * give it a real fragment. callFunction turns a JavaScript function name and its arguments into a
 * "javascript:" URL and sends it through the same loadUrl path.
 */
package com.telravel.mall.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class WsWebView extends WebView {
    /**
     * Static, so all instances share one map. Its token entry reflects only the most recent
     * single-argument load.
     */
    static Map<String, String> userHttpHeaders = new HashMap<String, String>();

    static {
        userHttpHeaders.put("mobile-client", "android");
    }

    protected BaseWebFragment fragmentui;
    public InjectedChromeClient chromeClient=null;
    public MyWebviewClient viewClient=null;

    public WsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public WsWebView(Context context) {
        super(context);
        initViews(context);
    }

    public WsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        init();
        initConfig();

    }

    /**
     * Expected after construction: chromeClient already exists by then, because the constructors
     * run initConfig.
     */
    public void setCurFragment(BaseWebFragment fragmentui) {
        this.fragmentui=fragmentui;
        if (chromeClient!=null) {
            chromeClient.setFragmentUi(this.fragmentui);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
    }
    @Override
    public void loadUrl(String url) {
        // The token is added only for non-blank tokens on URLs that Net.isHostUrl accepts.
        // Otherwise it is removed from the shared map, so a token left from an earlier load is not
        // sent.
        String token = SharedPreferencesUtil.getString("USER_APP_TOKEN", "");
        if (StringUtils.isNotBlank(token) && Net.isHostUrl(url)) {
            userHttpHeaders.put("token", token);
        } else {
            userHttpHeaders.remove("token");
        }
        loadUrl(url, userHttpHeaders);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Calling this two-argument form directly skips the token handling above.
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * For example, callFunction("show", "it's") loads javascript:show('it\'s'). A null array gives
     * fun(), as does an empty array. A null element becomes the text 'null'.
     */
    public void callFunction(String fun, String... params) {
        if (null != params) {
            String par = "";
            for (int i = 0; i < params.length; i++) {
                // 转义反斜杠、单引号和换行，防止参数跳出JS字符串
                String param = String.valueOf(params[i]).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                par += "'" + param + "',";
            }
            if (params.length > 0) {
                // The substring drops the trailing comma left after the last quoted argument.
                loadUrl("javascript:" + fun + "(" + par.substring(0, par.length() - 1) + ")");
            } else {
                loadUrl("javascript:" + fun + "(" + par + ")");
            }
        } else {
            loadUrl("javascript:" + fun + "()");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initConfig() {
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Sets the application cache limit to 8 MiB (1024 * 1024 * 8 bytes).
        getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        getSettings().setSupportZoom(false);
        getSettings().setAllowFileAccess(true);
        this.setMapTrackballToArrowKeys(false);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        String mUserAgent = getSettings().getUserAgentString();
        // Appends the app's marker to the default user agent rather than replacing it.
        getSettings().setUserAgentString(mUserAgent + " TelraVel/1.0.1");
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        // Geolocation permission data is kept in the app's private "database" directory.
        String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        getSettings().setGeolocationEnabled(true);
        getSettings().setGeolocationDatabasePath(databasePath);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The mixed-content setting exists only from API 21, hence the version check.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        chromeClient=new InjectedChromeClient("wsapp", JSBrideScope.class);
        // fragmentui is still null during construction, so it is set later through setCurFragment.
        chromeClient.setFragmentUi(fragmentui);
        setWebChromeClient(chromeClient);
        viewClient=new MyWebviewClient(getContext());
        setWebViewClient(viewClient);
    }
}
