/*
 * Web fragment base whose public progressBar is shown, updated and hidden by InjectedChromeClient.
 * fillContent takes the URLs to load.
 */
package com.telravel.mall.ui.base;

import android.widget.ProgressBar;

public abstract class BaseWebFragment extends BaseFragment {
    public ProgressBar progressBar;

    public abstract void fillContent(String... urls);
}
