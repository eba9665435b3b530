/*
 * Asks the server for prepay data and then launches a WeChat payment with it. doInBackground posts
 * the JSON parameters to reqUrl and, when the reply's type is "1" and carries data, maps that data
 * into a WxPay. onPostExecute, on the UI thread, copies the WxPay into a PayReq and hands it to
 * the IWXAPI kept by WsApplication, or toasts the server message otherwise. The custom dialog is
 * shown and dismissed only while MainUI has an instance.
 */
package com.telravel.mall.req;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.pay.wxpay.WxPay;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.util.MD5;
import com.telravel.mall.util.TLog;
import com.telravel.mall.util.ToastUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SendWxPayTask extends MyAsyncTask<Void, Void, Void> {

	public SendWxPayTask(String reqUrl, String jsonParams) {
		this.reqUrl = reqUrl;
		this.jsonparams = jsonParams;
		req = new PayReq();
		// Uses the application's shared IWXAPI instead of creating one, so the registerApp call
		// below acts on that shared object.
		msgApi = WsApplication.getInstance().msgPayApi;
	}

	String reqUrl;
	String jsonparams;
	PayReq req;
	IWXAPI msgApi;
	WxPay wxpay;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (MainUI.getInstance() != null) {
			MainUI.getInstance().showCustomDialog();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (MainUI.getInstance() != null) {
			MainUI.getInstance().dismissCustomDialog();
		}

		// The PayReq fields come from the WxPay filled in doInBackground, and sign is the server's
		// paySign rather than a value computed here.
		if (isOk()) {
			req.appId = "WX_APP_ID_PLACEHOLDER";
			req.partnerId = "WX_PARTNER_ID_PLACEHOLDER";
			req.prepayId = wxpay.prepayid; // 本次交易预支付ID
			req.packageValue = "Sign=WXPay"; // 扩展字段, 暂填写固定值Sign=WXPay.
			req.nonceStr = wxpay.noncestr; // 随机字符串
			req.timeStamp = wxpay.timestamp;

			TLog.i("编译参数：" + JSON.toJSONString(wxpay));
			// 签名参数列表（签名使用服务端返回的paySign）
			List<KeyValue> signParams = new LinkedList<KeyValue>();
			signParams.add(new KeyValue("appid", req.appId));
			signParams.add(new KeyValue("noncestr", req.nonceStr));
			signParams.add(new KeyValue("package", req.packageValue));
			signParams.add(new KeyValue("partnerid", req.partnerId));
			signParams.add(new KeyValue("prepayid", req.prepayId));
			signParams.add(new KeyValue("timestamp", req.timeStamp));
			req.sign = wxpay.paySign;

			// 注册到微信
			msgApi.registerApp("WX_APP_ID_PLACEHOLDER");
			// 执行微信支付操作
			msgApi.sendReq(req);

		} else {
			ToastUtil.show(getMsg());
		}
	}

	private String genNonceStr() {
		Random random = new Random();
		// The nonce is the MD5 digest of a random integer from 0 to 9999, so it can take at most
		// 10000 distinct values.
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}

	private long genTimeStamp() {
		// Whole seconds since the epoch, truncated: 12345678 ms gives 12345.
		return System.currentTimeMillis() / 1000;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		JSONObject jsonObject = HttpUtils.sendReqJson(reqUrl, new String[] { "jsonparams" }, jsonparams);
		if (jsonObject != null) {
			type = jsonObject.getString("type");
			msg = jsonObject.getString("msg");
			if ("1".equals(type)) {
				JSONObject data = jsonObject.getJSONObject("data");
				if (data != null) {
					wxpay = JSON.toJavaObject(data, WxPay.class);
				}
			}
		}

		return null;
	}
}
