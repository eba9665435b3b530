// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk) so the app runs without it.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
}
