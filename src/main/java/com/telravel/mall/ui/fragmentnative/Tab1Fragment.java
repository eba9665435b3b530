/*
 * Builds the native home tab from a page layout sent by the server, plus an optional promotional
 * banner. fillContent starts two independent background tasks. HomeTask fetches the page models,
 * clears the body container and has handlerUi append one component per known model code, in the
 * server's order. GetActivitys fetches the activity list and shows the first entry as a clickable
 * image. A click while logged in runs ViewActivitys, which on success opens the coupon list page;
 * a click while logged out hides the banner.
 */
package com.telravel.mall.ui.fragmentnative;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.R;
import com.telravel.mall.model.ActivityInfo;
import com.telravel.mall.model.PageModelCfg;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.MyAsyncTask;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseFragment;
import com.telravel.mall.ui.component.BaseComponent;
import com.telravel.mall.ui.component.ComponentArticle;
import com.telravel.mall.ui.component.ComponentNav;
import com.telravel.mall.ui.component.ComponentNotice;
import com.telravel.mall.ui.component.ComponentRecommend;
import com.telravel.mall.ui.component.ComponentShowBox;
import com.telravel.mall.ui.component.ComponentSwiper;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class Tab1Fragment extends BaseFragment {

    /**
     * These are the model codes matched against each page model in handlerUi. Matching uses
     * equals, so it is case-sensitive, and any other code adds no view.
     */
    public static final String SWIPER = "swiper";
    public static final String NAV = "nav";
    public static final String ARTICLES = "articles";
    public static final String GOODSWARP = "goodsWrap";
    public static final String NOTICE = "notice";
    public static final String RECOMMEND = "recommend";

    //banner
    ComponentSwiper componentSwiper;
    //岛(快捷导航)
    ComponentNav componentNav;
    //文章卡
    ComponentArticle componentArticle;
    //展示盒
    ComponentShowBox componentShowBox;
    /**
     * Like the other component fields, this holds the most recent instance created for its code.
     * If the page config repeats a code, earlier instances stay in bodyContainer but lose their
     * field reference.
     */
    ComponentNotice componentNotice;
    //推荐商品
    ComponentRecommend componentRecommend;
    //身体容器 放component
    LinearLayout bodyContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.activity_app_tab1, null);
        }
        initViews();
        initEvents();
        ViewGroup parent = (ViewGroup) view.getParent();
        // The cached view may still be attached to its old parent, which Android would reject when
        // the view is added again.
        if (parent != null) {
            parent.removeView(view);
        }
        // This runs on every view creation, so both network requests repeat each time the tab's
        // view is rebuilt.
        fillContent();
        return view;
    }

    public void initViews() {
        bodyContainer = (LinearLayout) findViewById(R.id.body);
    }

    public void initEvents() {
    }

    /**
     * Creates the component for the model's code, passes it the model's items, renders it and
     * appends it below the components already in bodyContainer.
     */
    public void handlerUi(PageModelCfg pageModel) {
        if (SWIPER.equals(pageModel.getModelCode())) {
            componentSwiper = new ComponentSwiper(getContext());
            componentSwiper.setModels(pageModel.getModels());
            componentSwiper.render();
            // The banner gets a fixed height from the dp160 dimension, while every other component
            // wraps its content.
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.dp160)); //这里是child的宽高，
            bodyContainer.addView(componentSwiper, childlayoutParams);
        } else if (NAV.equals(pageModel.getModelCode())) {
            componentNav = new ComponentNav(getContext());
            componentNav.setModels(pageModel.getModels());
            componentNav.render();
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //这里是child的宽高，
            bodyContainer.addView(componentNav, childlayoutParams);
        } else if (ARTICLES.equals(pageModel.getModelCode())) {
            componentArticle = new ComponentArticle(getContext());
            componentArticle.setModels(pageModel.getModels());
            componentArticle.render();
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //这里是child的宽高，
            bodyContainer.addView(componentArticle, childlayoutParams);
        } else if (GOODSWARP.equals(pageModel.getModelCode())) {
            componentShowBox = new ComponentShowBox(getContext());
            componentShowBox.setModels(pageModel.getModels());
            componentShowBox.render();
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //这里是child的宽高，
            bodyContainer.addView(componentShowBox, childlayoutParams);
        } else if (NOTICE.equals(pageModel.getModelCode())) {
            componentNotice = new ComponentNotice(getContext());
            // The notice and recommend components are rendered without receiving the model's items
            // from here.
            componentNotice.render();
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //这里是child的宽高，
            bodyContainer.addView(componentNotice, childlayoutParams);
        } else if (RECOMMEND.equals(pageModel.getModelCode())) {
            componentRecommend = new ComponentRecommend(getContext());
            componentRecommend.render();
            LinearLayout.LayoutParams childlayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //这里是child的宽高，
            bodyContainer.addView(componentRecommend, childlayoutParams);
        }
    }

    @Override
    public void fillContent() {
        // The two tasks do not wait for each other, so the body components and the banner can
        // appear in either order.
        new HomeTask().execute();
        new GetActivitys().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    class ViewActivitys extends MyAsyncTask<Void, Void, Void> {
        Long activityId;

        ViewActivitys(Long activityId) {
            super();
            this.activityId = activityId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject body = HttpUtils.sendReqJson(
                    Net.getApiHost() + "/api/app/viewActivity", new String[]{"activityId"}, String.valueOf(activityId));
            setResult(body);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Only a successful response opens the coupon list page; a failure shows nothing.
            if (isOk()) {
                BaseComponent.pushPage(getContext(), Net.getVueHost() + "/user/coupon/list");
            }
        }
    }

    class GetActivitys extends MyAsyncTask<Void, Void, Void> {
        List<ActivityInfo> activityInfos = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject body = HttpUtils.sendReqJson(Net.getApiHost() + "/api/app/activitys", new String[]{"os"}, "android");
            setResult(body);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // A success with no data or no activitysReg array still reaches showActivtys, but with
            // an empty list, which changes nothing on screen.
            if (isOk() && result != null) {
                JSONObject data = result.getJSONObject("data");
                if (data != null) {
                    JSONArray dataArray = data.getJSONArray("activitysReg");
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.size(); i++) {
                            ActivityInfo activityInfo = dataArray.getObject(i, ActivityInfo.class);
                            activityInfos.add(activityInfo);
                        }
                    }
                }
                showActivtys(activityInfos);
            } else {
                // On failure, the task's own message is shown as a toast.
                showToastMsg(getMsg());
            }
        }
    }

    class HomeTask extends MyAsyncTask<Void, Void, Void> {
        List<PageModelCfg> models = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // The one-argument request returns the body as a String, and that raw text is stored,
            // unlike the other tasks, which store a JSONObject.
            String body = HttpUtils.sendReqJson(Net.getApiHost() + "/api/app/index");
            setResult(body);
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (isOk()) {
                showToastMsg("加载成功");
                JSONObject data = result.getJSONObject("data");
                JSONArray dataArray = data.getJSONArray("pagemodels");
                // Clearing first stops a repeated fillContent from stacking a second copy of every
                // component under the first.
                bodyContainer.removeAllViews();
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    // Each entry is converted and rendered at once, so components appear in the
                    // order the server lists them; models only collects them.
                    PageModelCfg pageModel = JSON.toJavaObject(dataObj, PageModelCfg.class);
                    models.add(pageModel);
                    handlerUi(pageModel);
                }
            } else {
                showToastMsg("加载失败");
            }
        }
    }

    public void showActivtys(List<ActivityInfo> activityInfos) {
        if (activityInfos != null && activityInfos.size() > 0) {
            // Only the first activity is shown. For example, if three entries come back, the
            // second and third are ignored.
            ActivityInfo activityInfo = activityInfos.get(0);
            View componentActivity = findViewById(R.id.component_activity);
            componentActivity.setVisibility(View.VISIBLE);
            componentActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Login is checked when the banner is clicked, not when it is shown, so a user
                    // who logs in later can still use the visible banner.
                    if (SharedPreferencesUtil.isLogin()) {
                        viewActivity(activityInfo.getActivityId());
                    } else {
                        // When not logged in, the banner is hidden instead of opening anything.
                        componentActivity.setVisibility(View.GONE);
                    }
                }
            });

            ImageView activityImg = (ImageView) componentActivity.findViewById(R.id.activity_img);
            if (activityImg != null) {
                // The image address is the CDN host followed by the activity's image path.
                Picasso.with(getContext()).load(Net.getCdnHost() + activityInfo.getActivityImgurl()).into(activityImg);
            }
        }
    }

    public void viewActivity(Long activityId) {
        // Each click starts a new task, so repeated clicks send repeated requests.
        new ViewActivitys(activityId).execute();
    }
}
