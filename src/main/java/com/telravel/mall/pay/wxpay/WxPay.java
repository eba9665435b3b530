/*
 * Four public string fields, null until filled, with no checks.
 */
package com.telravel.mall.pay.wxpay;

/**
 * 服务端返回的微信预支付信息
 */
public class WxPay {
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String paySign;
}
