/*
 * Custom LinearLayout wrapping a ViewPager that shows a swipeable image banner, one page per
 * PageModelInfo. Construction inflates component_swiper, finds banner_pager and creates a
 * MyPagerAdapter without attaching it. render inflates a page view for each model, starts its
 * image load, adds it to views, and then sets the adapter. That adapter's count, page creation and
 * page removal all read the shared views list. MyPagerAdapter1 is a separate PagerAdapter that
 * counts pages from models and recycles item views through tags.
 */
package com.telravel.mall.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telravel.mall.R;
import com.telravel.mall.model.PageModelInfo;
import com.telravel.mall.net.Net;
import com.telravel.mall.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ComponentSwiper extends LinearLayout {
    ViewPager viewPager;
    View componentView=null;

    List<PageModelInfo> models;
    LayoutInflater layoutInflater;
    /**
     * Pages in display order: pager position n shows views.get(n).
     */
    List<View> views=new ArrayList<>();
    MyPagerAdapter adapter=null;

    public ComponentSwiper(Context context) {
        this(context, null);
    }

    public ComponentSwiper(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentSwiper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentSwiper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }


    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        componentView = inflate(context, R.layout.component_swiper, this);
        viewPager=(ViewPager)findViewById(R.id.banner_pager);
        // Created here but attached only in render, after views has been filled, so the pager's
        // first getCount already sees the pages.
        adapter=new MyPagerAdapter();
    }

    /**
     * setModels must be called first because the loop iterates models directly.
     */
    public void render(){
        ToastUtil.showMessage("render");
        for(PageModelInfo info:models) {
            View view = layoutInflater.inflate(R.layout.component_item_image, null);
            ViewHolder holder = new ViewHolder(view);
            // Picasso fills each page's image asynchronously, so a page may show before its image
            // arrives.
            Picasso.with(getContext()).load(Net.getCdnHost() + info.getImageUrl()).into(holder.imageView);

            views.add(view);
        }
        viewPager.setAdapter(adapter);
    }

    class MyPagerAdapter1 extends PagerAdapter {
        @Override
        public int getCount() {
            // Counts from models instead of views. A null models list gives 0 pages.
            return models!=null?models.size():0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return instantiateItem((View) container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }

        /**
         * Reuses convertView when one is given, taking its ViewHolder from the tag. Otherwise it
         * inflates a new item and stores a holder in the tag, then loads the image for
         * models.get(position).
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            //取缓存
            ViewHolder holder;
            if (convertView == null) {
                convertView=layoutInflater.inflate(R.layout.component_item_image, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PageModelInfo model=models.get(position);
            Picasso.with(getContext()).load(Net.getCdnHost()+model.getImageUrl()).into(holder.imageView);
            convertView.setTag(holder);

            return convertView;
        }
    }

    class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count is the size of the pre-built list, not of models.
            return views.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough to match a view to its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the page from the pager but keeps it in views, so the same view can be added
            // again when the page comes back into range.
            container.removeView(views.get(position));

        }
        @Override
        public Object instantiateItem(ViewGroup container,int position) {

            // Adds the pre-built view for this position to the pager and returns that view as the
            // page key.
            container.addView(views.get(position));

            return views.get(position);
        }

    }

    /**
     * Finds the swiper_image widget of one banner page inside that page's view.
     */
    class ViewHolder {
        ImageView imageView;
        View view;
        ViewHolder(View view) {
            this.view = view;
            imageView=(ImageView)view.findViewById(R.id.swiper_image);
        }
    }


}
