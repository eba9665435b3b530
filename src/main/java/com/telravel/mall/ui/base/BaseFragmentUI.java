/*
 * Activity base that lazily creates one loading dialog per activity and shows or hides it. It also
 * has static helpers that switch the status bar between a transparent overlay and opaque black on
 * API 21 and above; on older versions they do nothing.
 */
package com.telravel.mall.ui.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telravel.mall.ui.dialog.FlippingLoadingDialog;

public class BaseFragmentUI extends FragmentActivity {
    protected FlippingLoadingDialog loadingDialog;

    public void showToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showCustomDialog() {
        // Created on first use and then reused, so the activity holds at most one dialog.
        if (loadingDialog == null) {
            loadingDialog = new FlippingLoadingDialog(this, "请稍候...");
        }
        // Skipped while finishing, where showing a dialog can fail. The isShowing check keeps
        // repeated calls to a single dialog.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissCustomDialog() {
        if (loadingDialog != null) {
            // Does nothing if the dialog was never created.
            loadingDialog.dismiss();
        }
    }

    /**
     * 状态栏透明, 内容延伸到状态栏下
     */
    public static void setStatusBarGradiant(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag would override the color set below.
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // These layout flags let the content draw under the status bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 恢复不透明状态栏
     */
    public static void clearStatusBarGradiant(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Clears the layout flags, so the content no longer extends under the bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
