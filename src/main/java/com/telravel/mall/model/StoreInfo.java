/*
 * Plain data holder with one nullable store name behind a getter and setter.
 */
package com.telravel.mall.model;

public class StoreInfo {

    private String storeName;

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
