/*
 * Custom LinearLayout that shows one fixed recommendation banner image. Construction inflates
 * components_recommend and finds component_image. render loads a constant image path from the CDN
 * host into it with Picasso.
 */
package com.telravel.mall.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telravel.mall.R;
import com.telravel.mall.model.PageModelInfo;
import com.telravel.mall.net.Net;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ComponentRecommend extends LinearLayout {
    View componentView=null;
    List<PageModelInfo> models;
    LayoutInflater layoutInflater;
    ImageView imageView;
    public ComponentRecommend(Context context) {
        this(context, null);
    }

    public ComponentRecommend(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentRecommend(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentRecommend(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }

    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        // Because inflate is given this as root, it returns this view, and findViewById below
        // searches the inflated layout.
        componentView = inflate(context, R.layout.components_recommend, this);
        imageView=(ImageView)findViewById(R.id.component_image);
    }

    /**
     * The image address comes only from the constant path and the CDN host, not from models, so
     * the banner is the same for every page model.
     */
    public void render(){

        // The path is appended to getCdnHost() as is, with no separator added between them.
        // Picasso loads the image asynchronously and fills imageView when it arrives.
        Picasso.with(getContext()).load(Net.getCdnHost()+"static/img/home-recommend.png").into(imageView);

    }
}
