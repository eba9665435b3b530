/*
 * Each broadcast this receiver gets creates an IWXAPI for the given context and registers the app
 * id with it; the receiver keeps no state between broadcasts.
 */
package com.telravel.mall.pay.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		
		// 将该app注册到微信
		msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
	}
}
