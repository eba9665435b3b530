/*
 * Adds two status bar helpers: the API 21 one calls the transparent-bar helper, and the API 19 one
 * only adds the translucent flag. Neither checks the version itself.
 */
package com.telravel.mall.ui.base;

import android.view.WindowManager;

public class BaseUI extends BaseFragmentUI {

    public void setStatusBarUpperAPI21() {
        setStatusBarGradiant(this);
    }

    public void setStatusBarUpperAPI19() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
