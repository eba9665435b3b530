/*
 * Custom LinearLayout that shows a one-line ticker of store names, switching names every three
 * seconds. render starts a GetStoreInfo task that requests the surpriseBroadcast endpoint. On
 * success loopShowStoreInfo stores the list in models, shows the first name and schedules the
 * first rotation. The Handler then moves index forward on each message and reposts itself. The
 * attach and detach callbacks restart and cancel the pending rotation as the view enters and
 * leaves a window.
 */
package com.telravel.mall.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.R;
import com.telravel.mall.model.StoreInfo;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ComponentNotice extends LinearLayout {

    TextView noticeTv;
    View componentView=null;

    List<StoreInfo> models;
    LayoutInflater layoutInflater;
    /**
     * Position in models of the name currently shown. The handler moves it forward and wraps it
     * back to 0.
     */
    int index=0;
    public ComponentNotice(Context context) {
        this(context, null);
    }

    public ComponentNotice(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentNotice(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentNotice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        componentView = inflate(context, R.layout.components_notice, this);
        noticeTv = (TextView)findViewById(R.id.notice_tv);
    }

    public void render(){
        new GetStoreInfo().execute();
    }

    class GetStoreInfo extends MyAsyncTask<Void,Void,Void> {
        /**
         * A new list per task, so each render starts from an empty list.
         */
        List<StoreInfo> storeInfos=new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {
            String responseJson = HttpUtils.sendReqJson(Net.getApiHost()+"/api/app/surpriseBroadcast");
            setResult(responseJson);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(isOk()){
                // "data" may be missing. In that case the list stays empty and is still passed on
                // below.
                JSONObject data=result.getJSONObject("data");
                if(data!=null){
                    // The stores are read from the "list" array nested inside "data".
                    JSONArray jsonArray=data.getJSONArray("list");
                        for(int i=0;i<jsonArray.size();i++){
                        StoreInfo storeInfo=JSON.toJavaObject(jsonArray.getJSONObject(i), StoreInfo.class);
                        storeInfos.add(storeInfo);
                    }
                }
                // Also called with an empty list. loopShowStoreInfo then only stores it and
                // schedules nothing.
                loopShowStoreInfo(storeInfos);
            }else{
                ToastUtil.showMessage("查询失败");
            }
        }
    }

    public void loopShowStoreInfo(List<StoreInfo> storeInfos){
        this.models=storeInfos;
        // A null or empty list changes no text and starts no timer.
        if(models!=null&&models.size()>0){
            noticeTv.setText(models.get(0).getStoreName());
            // The first switch happens 3000 ms after the first name appears.
            hanlder.sendEmptyMessageDelayed(next,3000);
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the rotation when the view returns to a window, but only if store data has
        // already been loaded.
        if(models!=null&&models.size()>0){
            hanlder.sendEmptyMessageDelayed(next,3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending rotation, so the handler stops updating the text while the view is out
        // of a window.
        hanlder.removeMessages(next);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this view, so
     * handleMessage runs on that thread.
     */
    Handler hanlder=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With three stores, index goes 0 to 1 to 2. At the next message it becomes 3, which
            // is not below the size of 3, so it resets to 0 and the first name shows again. Every
            // branch reposts, so the cycle continues until detach.
            if(msg.what==next){
                index++;
                if(index<models.size()){
                    noticeTv.setText(models.get(index).getStoreName());
                    hanlder.sendEmptyMessageDelayed(next,3000);
                }else{
                    index=0;
                    noticeTv.setText(models.get(index).getStoreName());
                    hanlder.sendEmptyMessageDelayed(next,3000);
                }
            }
        }
    };
    /**
     * Message code that marks rotation messages. The sends, the removal in onDetachedFromWindow
     * and the check in handleMessage all use it.
     */
    public static final int next=11;

}
