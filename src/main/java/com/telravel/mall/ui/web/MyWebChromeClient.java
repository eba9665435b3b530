/*
 * Writes each page console message to the app log with its source and line, and passes each
 * received page title to the hosting screen when that screen is a ChildUI.
 */
package com.telravel.mall.ui.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.util.TLog;

public class MyWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        TLog.i(consoleMessage.message() + " -- line " + consoleMessage.lineNumber()
                + " of " + consoleMessage.sourceId());
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        TLog.i("TITLE=" + title);
        if (view.getContext() instanceof ChildUI) {
            ((ChildUI) view.getContext()).setTitle(title);
        }

    }
}
