/*
 * Shows the "我的" tab as a web page whose address depends on the stored user's role. fillContent
 * reads the user info saved under USER_INFO_JSON, shows a role label as a toast, and loads the
 * VIP, store or partner page to match. With no stored user or role, it loads the tab's default
 * page. The title and the right-hand "设置" label are set natively on each view creation.
 */
package com.telravel.mall.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.model.Identify;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.SharedPreferencesUtil;

/**
 * Tab4 我的
 */
public class Tab4Fragment extends BaseWebFragment {

    WsWebView webView = null;
    TextView rightTv = null;
    TextView titleTv = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.activity_tab4_fgt, null);
        }
        initViews();
        initEvents();
        // A reused view may still sit in its old parent and has to be detached before it is
        // returned.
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
        titleTv = (TextView) findViewById(R.id.title_tv);
        webView.setCurFragment(this);
        titleTv.setText("我的");
        rightTv.setText("设置");
        rightTv.setClickable(true);
    }

    public void initEvents() {
    }

    @Override
    public void fillContent() {
        fillContent(Net.getTab4Url());
    }

    @Override
    public void fillContent(String... urls) {
        // Any URL passed in is ignored, because the page is always chosen from the stored role, so
        // fillContent() and fillContent(url) behave the same.
        Identify identify = SharedPreferencesUtil.getObject("USER_INFO_JSON", Identify.class);
        if (identify != null && identify.getRoleType() != null) {
            // The ranges are checked in order: role 10 loads the VIP page, 25 the store page, and
            // exactly 40 the partner page. A role from 31 to 39, or above 40, matches no branch,
            // so no toast is shown and no page is loaded.
            if (identify.getRoleType() <= 20) {
                showToastMsg("VIP");
                webView.loadUrl(Net.getTab4Url());
            } else if (identify.getRoleType() <= 30) {
                showToastMsg("门店");
                webView.loadUrl(Net.getTabStoreUrl());
            } else if (identify.getRoleType() == 40) {
                showToastMsg("合作人");
                webView.loadUrl(Net.getTabPartnerUrl());
            }
        } else {
            // Reached when no user info is stored or the stored info has no role type.
            showToastMsg("??");
            webView.loadUrl(Net.getTab4Url());
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
