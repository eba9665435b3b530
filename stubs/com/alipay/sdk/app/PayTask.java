// Stand-in for the Alipay SDK (com.alipay.sdk) so the app runs without it.
// payV2 answers "cancelled" (resultStatus 6001) unless setNextResultStatus was called before.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextResultStatus;

    /** The resultStatus of the next payV2 call only (then back to "6001"). */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeNextResultStatus() {
        String status = nextResultStatus == null ? "6001" : nextResultStatus;
        nextResultStatus = null;
        return status;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", takeNextResultStatus());
        return result;
    }
}
