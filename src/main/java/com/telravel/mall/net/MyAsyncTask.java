/*
 * Base for request tasks that folds the server's two reply shapes into one type and msg pair. With
 * a code reply, the success code maps to type "1" and anything else to "0", and the description
 * becomes the message. With a type reply, type and msg are copied as they are. isOk checks only
 * for type "1".
 */
package com.telravel.mall.net;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;

/**
 * 请求任务. 服务器以 {code, description, data} (成功code为00000000) 或 {type, msg, data} (成功type为1) 应答
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final String SUCCESS_CODE = "00000000";

    protected JSONObject result;
    protected String type;
    protected String msg;

    public void setResult(JSONObject result) {
        this.result = result;
        // On a null or unparsable reply only the message is set. type is left as it was, so a
        // fresh task reports isOk false.
        if (result == null) {
            msg = "网络异常，请稍后再试";
            return;
        }
        if (result.containsKey("code")) {
            // Example: code "00000001" gives type "0". A missing code value also gives "0".
            type = SUCCESS_CODE.equals(result.getString("code")) ? "1" : "0";
            msg = result.getString("description");
        } else {
            type = result.getString("type");
            msg = result.getString("msg");
        }
    }

    public void setResult(String body) {
        JSONObject json = null;
        try {
            // A parse failure leaves json null, which falls into the network-error branch.
            json = JSONObject.parseObject(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(json);
    }

    public boolean isOk() {
        return "1".equals(type);
    }

    public String getMsg() {
        return msg;
    }
}
