/*
 * Single-method callback contract that receives any number of untyped result values.
 */
package com.telravel.mall.ui.web;

public interface IWebCallback {
    public void callback(Object... args);
}
