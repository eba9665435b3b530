/*
 * Custom LinearLayout that shows an article block: one featured article header, up to three
 * smaller article rows, and a "more" link. Construction inflates components_article into the view
 * itself and caches the header widgets. render starts a ShowArticleInfo task that requests the
 * todayGoodArticle endpoint on the API host. On success the task hands the parsed list to
 * showArticle, which fills the header from the first entry and builds rows for the next three.
 * Every tap opens ChildUI with a page address built on the Vue host.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.telravel.mall.R;
import com.telravel.mall.model.ArticleInfo;
import com.telravel.mall.model.PageModelInfo;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.ChildUI;
import com.telravel.mall.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ComponentArticle extends LinearLayout {
    /**
     * Holds the article rows; showArticle clears it and refills it on each successful load.
     */
    LinearLayout articlePanel=null;
    View componentView=null;
    ImageView articleImage;
    ImageView articleAuthorImage;
    TextView articleTitleTv;
    TextView articleViewTv;
    TextView articleAuthTv;
    TextView articleMoreTv;

    List<PageModelInfo> models;
    LayoutInflater layoutInflater;
    public ComponentArticle(Context context) {
        this(context, null);
    }

    public ComponentArticle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentArticle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context);
    }

    /**
     * Each constructor runs initComponent exactly once; the shorter ones end in the three-argument
     * constructor, which exists before API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComponentArticle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context);
    }

    public void setModels(List<PageModelInfo> models) {
        this.models = models;
    }

    /**
     * Each call builds a new task with its own empty list, so a later render replaces the earlier
     * rows instead of adding to them. The widgets change only when the task's onPostExecute runs.
     */
    public void render(){
       new ShowArticleInfo().execute();


    }

    /**
     * inflate with this as root attaches the layout to this component and returns it, so
     * componentView is this view and findViewById searches the inflated layout. initEvent must run
     * last because it reads articleMoreTv.
     */
    public void initComponent(Context context){
        layoutInflater=LayoutInflater.from(context);
        componentView = inflate(context, R.layout.components_article, this);
        articlePanel=(LinearLayout)findViewById(R.id.article_listpanel);

        articleImage=(ImageView)findViewById(R.id.article_image);
        articleAuthorImage=(ImageView)findViewById(R.id.article_author_image);
        articleTitleTv=(TextView)findViewById(R.id.article_title_tv);
        articleViewTv=(TextView)findViewById(R.id.article_view_tv);
        articleAuthTv=(TextView)findViewById(R.id.article_author_tv);
        articleMoreTv=(TextView)findViewById(R.id.article_more_tv);
        initEvent();
    }

    public void initEvent(){
        articleMoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showIntent=new Intent(getContext(),ChildUI.class);
                // The "more" link always goes to the article index page on the Vue host.
                showIntent.putExtra("url", Net.getVueHost()+"/article/index");
                getContext().startActivity(showIntent);
            }
        });
    }

    /**
     * The first article goes to the header and articles 1 to 3 become rows. With 5 articles, rows
     * are built for indices 1, 2 and 3, and index 4 is not shown. With 2 articles, only the row
     * for index 1 is built.
     */
    public void showArticle(List<ArticleInfo> articles){

        // With an empty list the header keeps its previous content, but the panel below is still
        // cleared.
        if(articles.size()>0){
            ArticleInfo art=articles.get(0);
            // Image addresses are the CDN host with the article's relative path appended as is.
            Picasso.with(getContext()).load(Net.getCdnHost()+art.getFristImage()).into(articleImage);
            Picasso.with(getContext()).load(Net.getCdnHost()+art.getPublisherAvatar()).into(articleAuthorImage);
            articleTitleTv.setText(art.getArticleTitle());
            articleViewTv.setText(String.valueOf(art.getViewNum()));
            articleAuthTv.setText(art.getPublisherName());
        }
        // Clearing first means a refresh replaces the old rows instead of stacking new ones under
        // them.
        articlePanel.removeAllViews();
        for(int i=1;i< 4;i++){
            if(articles.size()>i){
                // Declared final so the click listener below can capture this row's article.
                final ArticleInfo art=articles.get(i);
                // Inflated with no parent, so the row's layout params come from the params passed
                // to addView below rather than from its XML root.
                View view=layoutInflater.inflate(R.layout.components_article_item, null);
                ViewHolder holder = new ViewHolder(view);
                Picasso.with(getContext()).load(Net.getCdnHost()+art.getFristImage()).into(holder.imageView);
                holder.titleTv.setText(art.getArticleTitle());
                holder.viewNumTv.setText(String.valueOf(art.getViewNum()));
                holder.authorTv.setText(art.getPublisherName());

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent showIntent=new Intent(getContext(),ChildUI.class);
                        // The detail page is chosen by the article's id in the detailId query
                        // parameter.
                        showIntent.putExtra("url", Net.getVueHost()+"/article/detail?detailId="+art.getArticleId());
                        getContext().startActivity(showIntent);
                    }
                });
                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every row makes the rows share the panel's spare space equally.
                params.weight=1;
                articlePanel.addView(view,params);
            }
        }

    }
    /**
     * Finds the four widgets of one article row. The ids match the header's ids but are searched
     * only inside the row view, so they resolve to the row's own widgets.
     */
    class ViewHolder {
        ImageView imageView;
        TextView titleTv;
        TextView authorTv;
        TextView viewNumTv;
        View view;
        ViewHolder(View view) {
            this.view = view;
            imageView=(ImageView)view.findViewById(R.id.article_image);
            titleTv=(TextView)view.findViewById(R.id.article_title_tv);
            authorTv=(TextView)view.findViewById(R.id.article_author_tv);
            viewNumTv=(TextView)view.findViewById(R.id.article_view_tv);
        }
    }


    class ShowArticleInfo extends MyAsyncTask<Void,Void,Void> {
        List<ArticleInfo> articles=new ArrayList<>();
        @Override
        protected Void doInBackground(Void... params) {
            // The blocking request runs in doInBackground, and views are touched only in
            // onPostExecute. setResult hands the raw response to MyAsyncTask, and isOk and result
            // are read from it afterwards.
            String responseJson = HttpUtils.sendReqJson(Net.getApiHost()+"/api/app/todayGoodArticle");
            setResult(responseJson);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(isOk()){

                // Each element of the "data" array is mapped to an ArticleInfo by fastjson,
                // matching JSON keys to the class's properties.
                JSONArray jsonArray=result.getJSONArray("data");
                for(int i=0;i<jsonArray.size();i++){
                    ArticleInfo articleInfo=JSON.toJavaObject(jsonArray.getJSONObject(i), ArticleInfo.class);
                    articles.add(articleInfo);
                }
                showArticle(articles);
            }else{
                // On failure a toast is shown and the block keeps whatever it displayed before.
                ToastUtil.showMessage("查询失败");
            }
        }
    }
}
