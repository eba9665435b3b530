/*
 * Shows the third tab as a web page in a WsWebView, with no native listeners wired up. Each view
 * creation reuses the cached layout, links the web view to this fragment, detaches the view from
 * any old parent and reloads the tab URL.
 */
package com.telravel.mall.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.StringUtils;

/**
 * Tab3
 */
public class Tab3Fragment extends BaseWebFragment {
    WsWebView webView = null;
    TextView rightTv = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.activity_tab3_fgt, null);
        }
        initViews();
        initEvents();
        // A view kept from an earlier creation may still have a parent, and Android refuses to add
        // it again until it is removed.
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
        rightTv = (TextView) findViewById(R.id.right_tv);
        // Done in initViews, so the web view is linked to this fragment before fillContent starts
        // a load in onCreateView.
        webView.setCurFragment(this);
    }

    public void initEvents() {
    }

    @Override
    public void fillContent() {
        fillContent(Net.getTab3Url());
    }

    @Override
    public void fillContent(String... urls) {
        String defaultUrl = Net.getTab3Url();
        // Extra arguments are ignored, and a null, empty or blank first argument loads
        // Net.getTab3Url().
        String loadUrl = urls != null && urls.length > 0 && StringUtils.isNotBlank(urls[0]) ? urls[0] : defaultUrl;
        webView.loadUrl(loadUrl);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
