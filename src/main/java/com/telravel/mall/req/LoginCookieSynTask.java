/*
 * Runs the auto-login call in the background. The uuid given to the constructor is posted to the
 * host's autologin endpoint while MainUI shows its custom dialog. doInBackground stores the
 * reply's type and msg in the base task. onPostExecute runs after it on the UI thread, dismisses
 * the dialog and toasts msg when isOk() is false.
 */
package com.telravel.mall.req;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.MainUI;
import com.telravel.mall.util.ToastUtil;

public class LoginCookieSynTask extends MyAsyncTask<Void, Void, Void> {

	public LoginCookieSynTask(String uuid) {
		this.uuid = uuid;
	}

	String uuid;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MainUI.getInstance().showCustomDialog();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		MainUI.getInstance().dismissCustomDialog();

		if (!isOk()) {
			ToastUtil.show(getMsg());
		}

	}

	@Override
	protected Void doInBackground(Void... voids) {
		String method = Net.getHost() + "/account/autologin.do";
		JSONObject jsonObject = HttpUtils.sendReqJson(method, new String[] { "uuid" }, uuid);
		if (jsonObject != null) {
			type = jsonObject.getString("type");
			msg = jsonObject.getString("msg");
			if ("1".equals(type)) {
				jsonObject.getJSONObject("data");
			}
		}

		return null;
	}
}
