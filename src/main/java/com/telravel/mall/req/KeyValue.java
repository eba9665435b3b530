/*
 * A public key and value pair, both set by its only constructor.
 */
package com.telravel.mall.req;

/**
 * 签名参数
 */
public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
