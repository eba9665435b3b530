/*
 * Custom LinearLayout that shows a row of navigation entries, one per PageModelInfo, each with an
 * icon and a label. Construction inflates components_nav and finds view_container. The caller then
 * passes models to setModels and calls render, which rebuilds the container from them. Tapping an
 * entry opens ChildUI at the Vue host followed by that model's link target.
 */
package com.telravel.mall.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.model.PageModelInfo;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ComponentNav extends LinearLayout {
    LinearLayout viewContainer=null;
    View componentView=null;

    List<PageModelInfo> models;
    LayoutInflater layoutInflater;
    public ComponentNav(Context context) {
        this(context, null);
    }

    public ComponentNav(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentNav(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentNav(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }


    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        // With this as root, inflate attaches the layout to this view and returns it, so
        // findViewById below searches the inflated layout.
        componentView = inflate(context, R.layout.components_nav, this);
        viewContainer=(LinearLayout)findViewById(R.id.view_container);
    }

    /**
     * setModels must be called first because the loop iterates models directly. An empty list
     * leaves the container empty.
     */
    public void render(){

        // Clearing first lets render be called again without duplicating entries.
        viewContainer.removeAllViews();
        for(final PageModelInfo model:models){
            // Inflated without a parent. Sizing comes from the LayoutParams given to addView.
            View view=layoutInflater.inflate(R.layout.components_nav_item, null);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent showIntent=new Intent(getContext(),ChildUI.class);
                    // linkTarget is appended to the Vue host unchanged, so a target of
                    // "/goods/list" gives the Vue host followed by "/goods/list".
                    showIntent.putExtra("url", Net.getVueHost()+model.getLinkTarget());
                    getContext().startActivity(showIntent);
                }
            });

            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.textView.setText(model.getName());

            Picasso.with(getContext()).load(Net.getCdnHost()+model.getImageUrl()).into(viewHolder.imageView);
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every entry splits the spare space evenly. For example, four entries
            // each get a quarter of it.
            params.weight=1;
            viewContainer.addView(view,params);
        }
    }

    /**
     * Caches the icon and label widgets of one nav item, found inside that item's own view.
     */
    class ViewHolder {
        ImageView imageView;
        TextView textView;
        View view;
        ViewHolder(View view) {
            this.view = view;
            imageView=(ImageView)view.findViewById(R.id.nav_image);
            textView=(TextView)view.findViewById(R.id.nav_txt);
        }
    }
}
