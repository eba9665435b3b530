/*
 * Opens the system share chooser for a text message and reports to the page straight away.
 */
package com.telravel.mall.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telravel.mall.ui.web.JsCallback;

/**
 * 分享, 使用系统分享面板
 */
public class ShareSdkUtil {

    public static void showShare(Context context, String title, String content, String logo, String url,
                                 JsCallback callback) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, (content == null ? "" : content) + " " + (url == null ? "" : url));
        if (StringUtils.isNotBlank(logo)) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(logo));
        }

        Intent chooser = Intent.createChooser(send, title);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);

        // The page gets "1" as soon as the chooser is launched, not after the user shares; if its
        // WebView is gone the error is only printed.
        if (callback != null) {
            try {
                callback.apply("1");
            } catch (JsCallback.JsCallbackException e) {
                e.printStackTrace();
            }
        }
    }
}
