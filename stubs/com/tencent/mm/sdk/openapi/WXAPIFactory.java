// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk) so the app runs without it.
// Like the WeChat app, sendReq answers by starting the calling app's entry activity
// (<package>.wxapi.WXPayEntryActivity for a PayReq, <package>.wxapi.WXEntryActivity for a
// SendAuth.Req) with the response in the extras; handleIntent reads it back for the handler.
// The answer is "cancelled" (ERR_USER_CANCEL, no code) unless setNextResult was called before.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    static final String EXTRA_TYPE = "_wxapi_resp_type";
    static final String EXTRA_ERR_CODE = "_wxapi_resp_errcode";
    static final String EXTRA_CODE = "_wxapi_resp_code";

    /** The app id given to the last registerApp call. */
    public static volatile String registeredAppId;

    private static Integer nextErrCode;
    private static String nextCode;

    /** The answer to the next sendReq only (then back to "cancelled"). */
    public static synchronized void setNextResult(int errCode, String code) {
        nextErrCode = errCode;
        nextCode = code;
    }

    private static synchronized Object[] takeNextResult() {
        Object[] r = {nextErrCode == null ? BaseResp.ErrCode.ERR_USER_CANCEL : nextErrCode, nextCode};
        nextErrCode = null;
        nextCode = null;
        return r;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String entry;
                if (req instanceof PayReq) {
                    entry = ".wxapi.WXPayEntryActivity";
                } else if (req instanceof SendAuth.Req) {
                    entry = ".wxapi.WXEntryActivity";
                } else {
                    return false;
                }
                Object[] result = takeNextResult();
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + entry);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_TYPE, req instanceof PayReq ? "pay" : "auth");
                intent.putExtra(EXTRA_ERR_CODE, (Integer) result[0]);
                intent.putExtra(EXTRA_CODE, (String) result[1]);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
                BaseResp resp;
                if ("pay".equals(type)) {
                    resp = new PayResp();
                } else if ("auth".equals(type)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    resp = auth;
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                if (handler != null) {
                    handler.onResp(resp);
                }
                return true;
            }
        };
    }
}
