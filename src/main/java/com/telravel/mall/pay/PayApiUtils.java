/*
 * Starts an Alipay payment on a new thread and hands the resultStatus back on the UI thread.
 * PayTask.payV2 blocks until the payment flow ends, which is why it runs off the UI thread. Any
 * failure or missing status is reported as "-1", so the callback always receives a status string.
 */
package com.telravel.mall.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.telravel.mall.ui.web.IWebCallback;
import com.telravel.mall.util.TLog;
import com.telravel.mall.util.TaskExecutor;

import java.util.Map;

public class PayApiUtils {

    /**
     * 支付宝支付, 在后台线程调起支付, 结果(resultStatus, 如 9000 成功, 6001 取消)在UI线程交给callback
     */
    public static void payByAlipay(final Activity activity, String orderNo, String amt, String title,
                                   String detail, String notifyUrl, final IWebCallback callback) {
        // Each value is wrapped in double quotes. A null detail becomes empty, while a null in any
        // other argument appears as the text null.
        final String orderInfo = "out_trade_no=\"" + orderNo + "\""
                + "&total_amount=\"" + amt + "\""
                + "&subject=\"" + title + "\""
                + "&body=\"" + (detail == null ? "" : detail) + "\""
                + "&notify_url=\"" + notifyUrl + "\"";

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "-1" when the SDK throws or returns no resultStatus.
                String status = "-1";
                try {
                    // The second argument asks the SDK to show its own loading indicator.
                    Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                    if (result != null && result.get("resultStatus") != null) {
                        status = result.get("resultStatus");
                    }
                } catch (Exception e) {
                    TLog.i("alipay failed: " + e);
                }
                final String resultStatus = status;
                TLog.i("alipay resultStatus:" + resultStatus);
                // Posted to the UI thread so the callback can touch views. A null callback just
                // drops the status.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.callback(resultStatus);
                        }
                    }
                });
            }
        }).start();
    }
}
