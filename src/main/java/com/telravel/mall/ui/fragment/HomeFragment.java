/*
 * Shows the first tab as a web page in a WsWebView. A search button calls the page's own search()
 * script, and a local button opens the store map page in ChildUI. Each onCreateView reuses the
 * cached layout, rebinds views and listeners, and then reloads the tab URL. So the page starts
 * again from the tab's default address each time the view is recreated.
 */
package com.telravel.mall.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telravel.mall.R;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.StringUtils;

/**
 * Tab1 主页
 */
public class HomeFragment extends BaseWebFragment {

    WsWebView webView = null;
    ImageView searchBtn = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated layout is kept in the inherited view field and reused, so it is inflated
        // only while view is null.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.activity_tab1_fgt, null);
        }
        // initViews must come first: initEvents uses searchBtn, and fillContent uses webView, and
        // both are looked up there.
        initViews();
        initEvents();
        // A reused view may still be attached to its old parent, and Android refuses to add a view
        // that already has one, so it is detached before being returned.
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

        searchBtn = (ImageView) findViewById(R.id.search_btn);
    }

    public void initEvents() {
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the search() function defined by the page currently loaded in the web view.
                webView.loadUrl("javascript:search();");
            }
        });

        findViewById(R.id.local_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChildUI.class);
                intent.putExtra("url", Net.getVueHost() + "/store/listMap" + "?pageType=home" + "#notitle");
                // Request code 11 marks this launch when its result comes back to the fragment.
                startActivityForResult(intent, 11);
            }
        });
    }

    @Override
    public void fillContent() {
        fillContent(Net.getTab1Url());
    }

    @Override
    public void fillContent(String... urls) {
        String defaultUrl = Net.getTab1Url();
        // The first argument is used only when it is non-blank. fillContent() and fillContent with
        // a blank string both load Net.getTab1Url(), while a non-blank address is loaded as given.
        String loadUrl = urls != null && urls.length > 0 && StringUtils.isNotBlank(urls[0]) ? urls[0] : defaultUrl;
        webView.loadUrl(loadUrl);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
