/*
 * Native login screen that takes a phone number plus either an SMS code or a password, switching
 * between the two modes through smsLoginType. Sending a code runs SendVcodeTask, which on success
 * disables the send button and starts a one-second countdown through handler. Logging in runs
 * LoginTask, which posts the credentials to the login API and, on success, stores the token and
 * identity in shared preferences, opens MainUI and finishes this screen. Both tasks show a
 * progress dialog before the request and dismiss it afterwards.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.R;
import com.telravel.mall.model.Identify;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseFragmentUI;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.util.DeviceUtils;
import com.telravel.mall.util.SecureUtil;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class LoginV2UI extends BaseUI{
	
	private static LoginUI instance;
	
	private Button sendVcodeBtn;
	
	private EditText userEt;
	private EditText vcodeEt;
	private TextView swithLoginTv;
	
	/**
	 * Read by the toggle listener and by LoginTask in the background, where it chooses loginType
	 * and which request field carries the entry.
	 */
	boolean smsLoginType = true;//登录方式默认为验证码登录
	/**
	 * Seconds left before the send button is enabled again; reset to 60 on each successful send.
	 */
	int count_down_seconds = 60;
	/**
	 * Message what value used for countdown ticks, and used again in onDestroy to cancel them.
	 */
	final int count_down = 15;
	
	public static LoginUI getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseFragmentUI.setStatusBarGradiant(this);
		setContentView(R.layout.activity_login_v2);
		SystemBarTintManager mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setNavigationBarTintResource(R.drawable.tab_color);
		initParams();
		initViews();
		initEvents();
		fillContent();
	}
	
	public void initParams() {
	}
	
	public void fillContent() {
	}
	
	public void initViews() {
		userEt = (EditText) findViewById(R.id.user_et);
		vcodeEt = (EditText) findViewById(R.id.password_et);
		sendVcodeBtn = (Button) findViewById(R.id.send_vcode_btn);
		swithLoginTv = (TextView) findViewById(R.id.swith_login_tv);
		
	}
	
	public void initEvents() {
		swithLoginTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flipping the mode also clears the shared entry field, so a code typed in one
				// mode is never sent as a password in the other.
				smsLoginType = !smsLoginType;
				swithLoginTv.setText(smsLoginType ? "密码登录" : "验证码登录");
				findViewById(R.id.send_vcode_btn).setVisibility(smsLoginType ? View.VISIBLE : View.GONE);
				vcodeEt.setText("");
				if(smsLoginType) {
					vcodeEt.setHint("请输入短信验证码");
					// In code mode the second field is unmasked, and in password mode its input is
					// masked.
					vcodeEt.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else {
					vcodeEt.setHint("请输入密码");
					vcodeEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		findViewById(R.id.protocol_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(LoginV2UI.this, ChildUI.class);
				it.putExtra("url", Net.getProtocolUrl());
				startActivity(it);
			}
		});
		findViewById(R.id.register_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(LoginV2UI.this, RegisterUI.class);
				LoginV2UI.this.startActivity(it);
			}
		});
		findViewById(R.id.send_vcode_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String username = userEt.getText().toString();
				
				// Only a blank number is rejected here, and no format check is made.
				if(StringUtils.isBlank(username)){
					showToastMsg("请输入手机号码");
					return;
				}
				
				new SendVcodeTask(username).execute();
			}
		});
		findViewById(R.id.login_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String username = userEt.getText().toString();
				String vcode = vcodeEt.getText().toString();
				
				if(StringUtils.isBlank(username)){
					showToastMsg("请输入手机号码");
					return;
				}
				
				// The same field holds either the code or the password, so this one blank check
				// covers both modes.
				if(StringUtils.isBlank(vcode)){
					showToastMsg("请输入验证码");
					return;
				}
				
				new LoginTask(username, vcode).execute();
			}
		});
	}
	
	/**
	 * Posts the login request off the UI thread, then on the UI thread either saves the session
	 * and moves on or shows the server's message.
	 */
	class LoginTask extends MyAsyncTask<Void, Void, Void>{
		
		private String account, vcode;
		
		public LoginTask(String account, String vcode){
			this.account = account;
			this.vcode = vcode;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissCustomDialog();
			// The token and identity are saved only when the reply holds a data object; a
			// successful reply without one leaves the screen as it is with no toast.
			if(isOk() && this.result != null) {
				JSONObject dataJo = this.result.getJSONObject("data");
				if(dataJo != null) {
					String token = dataJo.getString("loginToken");
					// The role type is stored as a string through String.valueOf, and the raw
					// identityInfo JSON is stored alongside it.
					if(dataJo.getJSONObject("identityInfo") != null) {
						Identify id = dataJo.getObject("identityInfo", Identify.class);
						if(id != null) {
							SharedPreferencesUtil.putString("USER_ROLE_TYPE", String.valueOf(id.getRoleType()));
						}
						SharedPreferencesUtil.putString("USER_INFO_JSON", dataJo.getJSONObject("identityInfo").toJSONString());
					}
					SharedPreferencesUtil.putString("USER_APP_TOKEN", token);
					showToastMsg("登录成功");
					Intent it = new Intent(LoginV2UI.this, MainUI.class);
					it.putExtra("step", 1);
					LoginV2UI.this.startActivity(it);
					LoginV2UI.this.finish();
					return;
				}
			} else {
				showToastMsg(this.getMsg());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showCustomDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String deviceid = DeviceUtils.getDeviceId();
			// In code mode verCode carries the entry and password stays empty; in password mode
			// the entry is encrypted by SecureUtil.aesEncrypt with a key built from the account,
			// verCode is sent empty, and a failure during encryption leaves password empty.
			String loginType = smsLoginType ? "code" : "pwd";
			String password = "";
			if(!smsLoginType) {
				try {
					password = SecureUtil.aesEncrypt(vcode, account+"abcde");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Keys and values are paired by position, so the two arrays must keep the same length
			// and order.
			this.setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/login/loginCheck",
					new String[]{"mobileNo", "verCode", "password", "loginType", "channel", "product", "deviceid", "os"},
					new String[]{account, smsLoginType ? vcode : "", password, loginType, "app", "blue", deviceid, "android"}));
			return null;
		}
	}
	
	/**
	 * Asks the server to text a login code to the number, and on success starts the resend
	 * countdown.
	 */
	class SendVcodeTask extends MyAsyncTask<Void, Void, Void>{
		
		private String account;
		
		public SendVcodeTask(String account){
			this.account = account;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissCustomDialog();
			if(isOk() && this.result != null) {
				showToastMsg("发送成功，请注意查看手机!");
				// Resetting to 60 and posting the first tick at once makes the button show 59s
				// straight away.
				count_down_seconds = 60;
				handler.sendEmptyMessage(count_down);
				sendVcodeBtn.setEnabled(false);
				return;
			} else {
				showToastMsg(this.getMsg());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showCustomDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String deviceid = DeviceUtils.getDeviceId();
			this.setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/custom/access/sendLoginSmsCode",
					new String[]{"mobileNo", "deviceid", "os"},
					new String[]{account, deviceid, "android"}));
			return null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending ticks are removed so the handler stops updating the button of a destroyed
		// screen.
		handler.removeMessages(count_down);
	}

	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick decrements first: from 60 the first tick shows 59s, and the tick that
			// reaches 0 restores the label and enables the button without scheduling another tick.
			if(msg.what == count_down){
				count_down_seconds--;
				if(count_down_seconds == 0){
					sendVcodeBtn.setText("发送验证码");
					sendVcodeBtn.setEnabled(true);
				}else{
					sendVcodeBtn.setText(count_down_seconds+"s");
					handler.sendEmptyMessageDelayed(count_down, 1000);
				}
			}
		};
	};
}
