/*
 * Decides where each URL the web view tries to open goes. Login links send the user to login and
 * reset the first tab. Tab links switch the main screen's tab and still load in place. Page-like
 * URLs (.do, .jsp, .html, .htm) open in a new ChildUI unless they should stay in the current view.
 * Load errors swap the page for a bundled 404 page.
 */
package com.telravel.mall.ui.web;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravel.mall.WsApplication;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.ui.LoginV2UI;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.ui.base.BaseFragmentUI;
import com.telravel.mall.util.TLog;
import com.telravel.mall.util.TaskExecutor;

public class MyWebviewClient extends WebViewClient {
    Context context;
    BaseFragmentUI activity;

    public MyWebviewClient(Context context) {
        this.context = context;
        // The activity is kept only when the context is a BaseFragmentUI; otherwise it stays null
        // and onReceivedError skips the toast.
        if (context instanceof BaseFragmentUI) {
            activity = (BaseFragmentUI) context;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TLog.i("shouldOverrideUrlLoading:url:" + url);
        // Set only for the four tab URLs, so the page-extension check below does not also open a
        // ChildUI for them.
        boolean needJump = false;
        //拦截登录
        if (url.contains("#/login") || url.contains("/#/login?v=20181228")) {
            // The login screen itself may load the login URL; any other screen hands off to the
            // app's login flow.
            if (!(view.getContext() instanceof LoginV2UI)) {
                WsApplication.getInstance().toLogin(false);
                //加载首页URL
                if (MainUI.getInstance() != null)
                    MainUI.getInstance().setSelectItem(1, Net.getTab1Url());
            }
                // Returned even when the screen is LoginV2UI, so the login URL is never loaded in
                // this view.
                return true;
        } else if (url.contains("/#/home?v=20181228")) {
            // Tab indices run 1 to 4: home, store home, article index, user.
            selectItem(view, 1, url);
            needJump=true;
        } else if (url.contains("/#/store/home?v=20181228")) {
            selectItem(view, 2, url);
            needJump=true;
        } else if (url.contains("/#/article/index?v=20181228")) {
            selectItem(view, 3, url);
            needJump=true;
        } else if (url.contains("/#/user?v=20181228")) {
            selectItem(view, 4, url);
            needJump=true;
        }
        //如果是页面，开新Activity显示
        if (url.contains(".do") || url.contains(".jsp") || url.contains(".html") || url.contains(".htm")) {
            if (!needJump) {
                TLog.i("class_name:" + view.getContext().getClass());
                if (view.getContext() instanceof MainUI) {
                    Intent intent = new Intent(view.getContext(), ChildUI.class);
                    intent.putExtra("url", url);
                    view.getContext().startActivity(intent);
                    TLog.i("跳转 ChildUI");
                    return true;
                } else {
                    // Inside a ChildUI, a no-jump URL or the URL that ChildUI already shows is
                    // reloaded in place instead of stacking another ChildUI.
                    if (Net.isNoJumpUrl(url) || (ChildUI.getInstance() != null && url.equals(ChildUI.getInstance().getUrl()))) {
                        //免跳转的网页或当前页，在当前UI加载
                        TLog.i("loadUrl:" + url);
                        view.loadUrl(url);
                        return true;
                    } else {
                        TLog.i("跳转 ChildUI");
                        Intent intent = new Intent(view.getContext(), ChildUI.class);
                        intent.putExtra("url", url);
                        // A ChildUI starts the next ChildUI with request code 11 so it gets a
                        // result back; other screens start it plainly.
                        if (view.getContext() instanceof ChildUI) {
                            ((ChildUI) view.getContext()).startActivityForResult(intent, 11);
                        } else {
                            view.getContext().startActivity(intent);
                        }
                        return true;
                    }
                }
            }
        }
        // Tab URLs and any non-page URL end here. If the view is a WsWebView, its loadUrl override
        // attaches the token header.
        TLog.i("loadUrl:" + url);
        view.loadUrl(url);
        return true;
    }

    public void selectItem(final WebView view, final int index, final String url) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches the main screen's tab on the UI thread. If MainUI is not in front, it
                // is started with the "url" and "index" extras.
                if (!MainUI.isFront) {//如果MainUI不在前台，重新启动它
                    //然后设置选中项
                        Intent intent = new Intent(view.getContext(), MainUI.class);
                        intent.putExtra("url", url);
                        intent.putExtra("index", index);
                        view.getContext().startActivity(intent);
                } else {
                    MainUI.getInstance().setSelectItem(index, url);
                }
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TLog.i("onReceivedError");
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (activity!=null) {
            activity.showToastMsg("网络中断了！");
        }
        // History is cleared before the 404 page loads, so going back cannot return to the failed
        // page.
        view.stopLoading();
        view.clearView();
        view.clearHistory();
        view.loadUrl("file:///android_asset/404.html");
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
