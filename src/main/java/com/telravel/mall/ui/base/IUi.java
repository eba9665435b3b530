package com.telravel.mall.ui.base;

/**
 * Two setup hooks for a screen, one for views and one for event handlers. The order of calls is
 * left to implementers.
 */
public interface IUi {
    void initViews();

    void initEvents();
}
