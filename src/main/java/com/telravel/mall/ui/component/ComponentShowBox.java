/*
 * Custom LinearLayout that lists showcase boxes, one full-width image per PageModelInfo, each
 * opening a goods list. After setModels, render clears view_container and inflates
 * components_showbox_model1 for every model. It loads each image from the CDN host and wires a
 * click that starts ChildUI with a goods list address whose categoryId is the model's link target.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telravel.mall.R;
import com.telravel.mall.model.PageModelInfo;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ComponentShowBox extends LinearLayout {
    LinearLayout container=null;
    View componentView=null;

    List<PageModelInfo> models;
    LayoutInflater layoutInflater;
    public ComponentShowBox(Context context) {
        this(context, null);
    }

    public ComponentShowBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentShowBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentShowBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }


    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        // inflate with this as root returns this view, so findViewById below searches the inflated
        // layout.
        componentView = inflate(context, R.layout.components_showbox, this);
        container=(LinearLayout)findViewById(R.id.view_container);
    }

    /**
     * setModels must be called before render because the loop reads models directly. An empty list
     * leaves the container empty.
     */
    public void render(){
        ToastUtil.showMessage("showBox ");
        // Clearing first means calling render again replaces the boxes instead of appending a
        // second set.
        container.removeAllViews();
        for(final PageModelInfo model:models){

            // Inflated without a parent. The box is sized by the params passed to addView.
            View view=layoutInflater.inflate(R.layout.components_showbox_model1, null);

            ViewHolder viewHolder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent showIntent=new Intent(getContext(),ChildUI.class);
                    // linkTarget is used as a category id. For example, a target of "12" gives the
                    // Vue host followed by "/goods/list?categoryId=12".
                    showIntent.putExtra("url", Net.getVueHost()+"/goods/list?categoryId="+model.getLinkTarget());
                    getContext().startActivity(showIntent);
                }
            });

            Picasso.with(getContext()).load(Net.getCdnHost()+model.getImageUrl()).into(viewHolder.showBoxImage);
            // No weight is set, so each box is full width and only as tall as its content, and the
            // boxes stack one after another.
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(view,params);


        }
    }

    /**
     * Finds the image and button of one showcase box inside that box's view.
     */
    class ViewHolder {
        ImageView showBoxImage;
        Button viewBtn;
        View view;
        ViewHolder(View view) {
            this.view = view;
            showBoxImage=(ImageView)view.findViewById(R.id.showbox_image);
            viewBtn=(Button) view.findViewById(R.id.showbox_btn);
        }
    }
}
