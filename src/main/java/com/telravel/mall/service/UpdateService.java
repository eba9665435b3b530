/*
 * Started service that can check the server for a newer app version and also kicks off the startup
 * sync. onStartCommand runs run() on a new thread when the checkversion extra is "1", stops
 * itself, and then starts a BootSynRunnable thread. run() compares the server's version code with
 * the installed one and, through the main-thread handler, opens NewVersionUI with the Version.
 */
package com.telravel.mall.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.NewVersionUI;
import com.telravel.mall.util.DeviceUtils;
import com.telravel.mall.util.TLog;

import java.util.HashMap;

/**
 * 自动更新
 */
public class UpdateService extends Service implements Runnable {

	/**
	 * Created when the service is constructed, which Android does on the main thread, so runnables
	 * posted to it run there.
	 */
	Handler handler = new Handler();
	String msg,code;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if("1".equals(intent.getStringExtra("checkversion")))
			new Thread(this).start();
		
		stopSelf();
		new Thread(new BootSynRunnable()).start();
		// The service is not recreated after the system kills it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void run() {
		String method = Net.getHost() + "/api/app/app_version";
		HashMap<String, Object> params = new HashMap<String, Object>();
		int version = DeviceUtils.getAppVersionCode(UpdateService.this);
		params.put("clientVersion", version);
		params.put("clientOsType", "1");
		params.put("osType", "1");
		JSONObject jsonObject = HttpUtils.sendReqJson(method, params);
		if (jsonObject != null) {
			code = jsonObject.getString("code");
			msg = jsonObject.getString("description");
			if (MyAsyncTask.SUCCESS_CODE.equals(code)) {
				try {
					JSONObject data = jsonObject.getJSONObject("data");
					final Version newVersion = JSON.toJavaObject(data, Version.class);
					// Only a strictly higher code opens the update screen: with 5 installed, a
					// server code of 6 opens it, while 5 or a missing code does nothing.
					if (newVersion.getVersionCode() != null && newVersion.getVersionCode() > version) {
						TLog.i("调用自动更新接口,发现新版本:" + newVersion.getVersionName());
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Intent loadIntent = new Intent(
										UpdateService.this, NewVersionUI.class);
								// Needed because the activity is started from a service context,
								// not from an activity.
								loadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								loadIntent.putExtra("version", newVersion);
								UpdateService.this.startActivity(loadIntent);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
