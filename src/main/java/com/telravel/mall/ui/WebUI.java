/*
 * Activity that reads a "url" string extra and loads it into the WsWebView from the tab layout;
 * when the extra is absent, nothing is loaded.
 */
package com.telravel.mall.ui;

import android.os.Bundle;

import com.telravel.mall.R;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.ui.web.WsWebView;

public class WebUI extends BaseUI {

    String url = "";
    WsWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
        setContentView(R.layout.activity_tab1_fgt);
        initViews();
        initEvent();
        fillContent();
    }

    public void initParams() {
        url = getIntent().getStringExtra("url");
    }

    public void initViews() {
        webView = findViewById(R.id.ws_webview);
    }

    public void fillContent() {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public void initEvent() {

    }
}
