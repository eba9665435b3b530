/*
 * Signs a user in or registers them with a phone number and an SMS verification code, plus an
 * optional invite code. Three inner MyAsyncTask subclasses each call one API endpoint through
 * HttpUtils.sendReqJson in the background. Each shows a custom dialog in onPreExecute, dismisses
 * it in onPostExecute, and checks isOk() and result. A message-driven countdown on the main-thread
 * handler keeps the send-code button disabled after a code is sent. A successful login stores the
 * returned loginToken, opens MainUI and finishes this screen.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.R;
import com.telravel.mall.libary.widget.CircleImageView;
import com.telravel.mall.model.Identify;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseFragmentUI;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.util.DeviceUtils;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * 登录，注册页面
 *
 */
public class RegisterUI extends BaseUI  {
    private EditText userEt;
    private EditText vcodeEt;
    private EditText recommendEt;
    private CircleImageView inviteUserHead;
    private TextView userInfoTv;
    /**
     * Seconds left before a code can be resent; reset to 60 after each successful send and
     * decremented once per tick.
     */
    int count_down_seconds=60;
    Button sendVcodeBtn;
    /**
     * The message 'what' value used for countdown ticks; onDestroy removes pending ticks by this
     * value.
     */
    final int count_down=15; //验证码倒计时消息

    /**
     * Each tick takes one second off the count. From 60 the first tick shows "59s", and later
     * ticks count down to "1s". When the count reaches 0 the button text is reset, the button is
     * re-enabled and no further tick is scheduled, which ends the chain.
     */
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==count_down){
                count_down_seconds--;
                if(count_down_seconds==0){
                    sendVcodeBtn.setText("发送验证码");
                    sendVcodeBtn.setEnabled(true);
                }else{
                    sendVcodeBtn.setText(count_down_seconds+"s");
                    handler.sendEmptyMessageDelayed(count_down,1000);
                }
            }
        }
    };


    private static LoginUI instance;

    public static LoginUI getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseFragmentUI.setStatusBarGradiant(this);
        setContentView(R.layout.activity_register);
        initParams();
        initViews();
        initEvents();
        fillContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the countdown stops and does not keep updating the button after
        // the activity is destroyed.
        handler.removeMessages(count_down);
    }

    public void initEvents(){
        recommendEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The lookup fires whenever the trimmed text reaches exactly six characters.
                // Typing the sixth character triggers it and a seventh does not; deleting back
                // down to six triggers it again.
                String inviteCode=recommendEt.getText().toString().trim();
                if(inviteCode.length()==6){
                    new QueryInviteUser(inviteCode).execute();
                }
            }
        });

        //返回登录
        findViewById(R.id.login_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //发送验证码
        findViewById(R.id.send_vcode_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account=userEt.getText().toString();
                // Rejects input that StringUtils reports as blank; the number is otherwise sent
                // exactly as typed, without trimming.
                if(!StringUtils.isNotBlank(account)){
                    showToastMsg("请输入手机号码");
                    return;
                }
                new SendVcodeTask(account).execute();
            }
        });

        //注册
        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account=userEt.getText().toString();
                String vcode=vcodeEt.getText().toString();
                if(!StringUtils.isNotBlank(account)){
                    showToastMsg("请输入手机号码");
                    return;
                }
                if(!StringUtils.isNotBlank(vcode)){
                    showToastMsg("请输入验证码");
                    return;
                }
                // Registration and login share one request: LoginTask posts the phone number, code
                // and invite code together.
                new RegisterUI.LoginTask(account,vcode).execute();
            }
        });
    }

    public void initViews(){
        userEt=findViewById(R.id.user_et);
        vcodeEt=findViewById(R.id.password_et);
        recommendEt=findViewById(R.id.recommend_et);
        sendVcodeBtn=findViewById(R.id.send_vcode_btn);
        inviteUserHead=findViewById(R.id.invite_userhead_img);
        userInfoTv=findViewById(R.id.invite_user_tv);
    }


    public void fillContent(){

    }

    public void initParams(){

    }


    /**
     * Looks up who owns an invite code and, when found, shows that user's avatar and name in the
     * invite panel.
     */
    class QueryInviteUser extends MyAsyncTask<Void, Void, Void> {

        private String inviteCode;

        Identify indentify;

        public QueryInviteUser(String inviteCode) {
            this.inviteCode = inviteCode;
        }

        public void fillUser(){
            if(indentify!=null){
                Picasso.with(RegisterUI.this).load(indentify.getHeadImgUrl()).into(inviteUserHead);
                userInfoTv.setText(indentify.getName()+" 邀请你加入");
                findViewById(R.id.invite_panel).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses the dialog shown in onPreExecute on both outcomes.
            dismissCustomDialog();
            if (isOk()&&result != null) {
                // Maps the response's "data" object onto Identify; fillUser shows the panel only
                // if this is non-null.
                indentify=result.getObject("data",Identify.class);
                fillUser();
            } else {
                showToastMsg(getMsg());
             }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCustomDialog();
            // Hides the panel before each lookup so an earlier inviter is not left showing when
            // the new lookup fails.
            findViewById(R.id.invite_panel).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread. The response goes to setResult and is read back in
            // onPostExecute through result, isOk() and getMsg().
            setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/regist/getUserByInviteCode", new String[]{
                    "inviteCode"
            }, inviteCode));

            return null;
        }

    }

    /**
     * 登录
     */
    class LoginTask extends MyAsyncTask<Void, Void, Void> {

        private String account, vcode;

        public LoginTask(String account, String vcode) {
            this.account = account;
            this.vcode = vcode;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissCustomDialog();
            if (isOk()&&result != null) {
                 JSONObject jsonObject=result.getJSONObject("data");
                 // When the call succeeds but carries no "data" object, the dialog is dismissed
                 // and nothing else happens.
                 if(jsonObject!=null){
                     // The token is saved under USER_APP_TOKEN before MainUI is started with the
                     // "step" extra set to 1.
                     SharedPreferencesUtil.putString("USER_APP_TOKEN", jsonObject.getString("loginToken"));
                     showToastMsg("登录成功");
                     Intent intent=new Intent(RegisterUI.this,MainUI.class);
                     intent.putExtra("step",1);
                     startActivity(intent);
                     finish();
                 }
            } else {
                showToastMsg(getMsg());

            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCustomDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String deviceId = DeviceUtils.getDeviceId();
            // Values match the names array by position: mobileNo=account, verCode=vcode,
            // inviteCode=trimmed invite text (possibly empty), channel="app", product="blue",
            // deviceid and os="android".
            setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/login/loginCheck", new String[]{
                    "mobileNo", "verCode", "inviteCode", "channel", "product", "deviceid", "os"
            }, account, vcode, recommendEt.getText().toString().trim(), "app", "blue", deviceId, "android"));

            return null;
        }

    }

    class SendVcodeTask extends MyAsyncTask<Void, Void, Void> {

        private String account;


        public SendVcodeTask(String account) {
            this.account = account;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissCustomDialog();
            if (isOk()&&result != null) {
                showToastMsg("发送成功，请注意查看手机!");
                // Restarts the countdown at 60 and sends the first tick at once, so the button
                // shows "59s" immediately and stays disabled until the count reaches 0.
                count_down_seconds=60;
                handler.sendEmptyMessage(count_down);
                sendVcodeBtn.setEnabled(false);
            } else {
                showToastMsg(getMsg());
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCustomDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String deviceId = DeviceUtils.getDeviceId();
            // Sends the typed phone number with the device id and OS so the server can text a
            // login code.
            setResult(HttpUtils.sendReqJson(Net.getApiHost() + "/api/custom/access/sendLoginSmsCode", new String[]{
                    "mobileNo","deviceid", "os"
            }, account,deviceId, "android"));

            return null;
        }

    }
}
