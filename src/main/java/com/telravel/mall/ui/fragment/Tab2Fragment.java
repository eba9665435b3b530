/*
 * Shows the second tab as a web page in a WsWebView, with a register button that opens the store
 * application page in ChildUI. Each view creation reuses the cached layout, binds views and
 * listeners, detaches the view from any old parent and reloads the tab URL.
 */
package com.telravel.mall.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telravel.mall.R;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.StringUtils;

/**
 * Tab2
 */
public class Tab2Fragment extends BaseWebFragment {
    WsWebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated only once and kept in the inherited view field for later
        // recreations.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.activity_tab2_fgt, null);
        }
        initViews();
        initEvents();
        // Detaching is required because Android will not attach a view that still has a parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        fillContent();
        return view;
    }

    public void initViews() {
        webView = (WsWebView) findViewById(R.id.ws_webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView.setCurFragment(this);
    }

    public void initEvents() {
        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ChildUI.class);
                // Built from the plain host plus a hash route, unlike the home tab's child pages,
                // which use the Vue host.
                intent.putExtra("url", Net.getHost() + "#/store/apply");
                // Started without a request code, so no result comes back to this fragment.
                startActivity(intent);
            }
        });
    }

    @Override
    public void fillContent() {
        fillContent(Net.getTab2Url());
    }

    @Override
    public void fillContent(String... urls) {
        String defaultUrl = Net.getTab2Url();
        // Only urls[0] counts. A null, empty or blank first argument falls back to
        // Net.getTab2Url().
        String loadUrl = urls != null && urls.length > 0 && StringUtils.isNotBlank(urls[0]) ? urls[0] : defaultUrl;
        webView.loadUrl(loadUrl);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
