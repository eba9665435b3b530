package com.telravel.mall.ui.base;

/**
 * Receives a login result as an int command and a string code. WsApplication keeps the latest one.
 */
public interface ILoginCallback {
    void result(int cmd, String code);
}
