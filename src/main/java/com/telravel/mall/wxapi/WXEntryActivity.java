/*
 * Reuses the parent's onCreate dispatch but answers login results instead of payment results.
 */
package com.telravel.mall.wxapi;

import com.telravel.mall.WsApplication;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * 微信登录结果入口, 结果(授权code)交给 WsApplication.loginCallback
 */
public class WXEntryActivity extends WXPayEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Only an auth response carries a code; any other response, or a null code, passes "" to
        // the login callback together with errCode, and the screen always closes.
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null;
        if (WsApplication.getInstance().loginCallback != null) {
            WsApplication.getInstance().loginCallback.result(resp.errCode, code == null ? "" : code);
        }
        finish();
    }
}
