package com.telravel.mall.ui.base;

/**
 * Receives a pay result as an int command and a string code. WsApplication keeps the latest one in
 * payCallback.
 */
public interface IPayCallback {
    void result(int cmd, String code);
}
