// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk) so the app runs without it.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_USER_CANCEL = -2;
    }
}
