// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk) so the app runs without it.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
