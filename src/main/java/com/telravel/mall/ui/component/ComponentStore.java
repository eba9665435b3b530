/*
 * Custom LinearLayout that inflates the components_store layout into itself and keeps its
 * store_panel container in a field. Nothing here fills the panel. storePanel is package-visible,
 * so other code in this package can reach it.
 */
package com.telravel.mall.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telravel.mall.R;

public class ComponentStore extends LinearLayout {
    LinearLayout storePanel=null;
    View view=null;
    LayoutInflater layoutInflater;
    public ComponentStore(Context context) {
        this(context, null);
    }

    public ComponentStore(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStore(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentStore(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    /**
     * inflate with this as root returns this view, so view is the component itself and the lookup
     * below searches the inflated layout.
     */
    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        view = inflate(context, R.layout.components_store, this);
        storePanel=(LinearLayout)view.findViewById(R.id.store_panel);
    }
}
