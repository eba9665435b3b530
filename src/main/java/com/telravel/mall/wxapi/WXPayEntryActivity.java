/*
 * An entry screen with no content of its own: onCreate hands its intent to the app's WeChat API,
 * which dispatches the response to onResp. When the API does not handle the intent, the screen
 * closes at once.
 */
package com.telravel.mall.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.telravel.mall.WsApplication;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果入口, 结果交给 WsApplication.payCallback
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WsApplication.getInstance().msgPayApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (WsApplication.getInstance().payCallback != null) {
            // Pay responses carry only errCode, so the message passed on is always "".
            WsApplication.getInstance().payCallback.result(resp.errCode, "");
        }
        finish();
    }
}
