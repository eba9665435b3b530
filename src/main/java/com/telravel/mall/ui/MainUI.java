/*
 * Runs a four-tab shell: each bottom tab panel, when clicked, shows one fragment inside
 * fragment_content_main and hides the others. onCreate builds the tab views, attaches the panel
 * click listeners, installs the home fragment and then, if the intent asks for it, jumps to a tab.
 * Every tab switch goes through a panel click: setSelectItem(int, String) stores the url as the
 * panel's tag and clicks the panel. The listener hides all fragments in one transaction, shows or
 * creates the target, records currentFragment and calls setSelectItem(TextView) to restyle the bar
 * and set currentIndex. The fourth tab needs a stored user token and opens the login screen
 * without one.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.service.UpdateService;
import com.telravel.mall.ui.base.BaseFragment;
import com.telravel.mall.ui.base.BaseWebFragment;
import com.telravel.mall.ui.fragment.Tab2Fragment;
import com.telravel.mall.ui.fragment.Tab3Fragment;
import com.telravel.mall.ui.fragment.Tab4Fragment;
import com.telravel.mall.ui.fragmentnative.Tab1Fragment;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainUI extends CheckPermissionsActivity {

    /**
     * Time of the last back press in milliseconds. Starting at 0 makes the first press always
     * count as a first press, because the current time minus 0 is far above 800.
     */
    long pressTime = 0;
    private Intent serviceIntent;
    public WebView webview;



    /***
     * 启动程序, 检查版本
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters. initViews fills the tab fields that the listeners
        // and setSelectItem read. initEvents must attach the listeners before setSelectItem
        // triggers performClick. fillContent must create fragmentHome before the tab 1 listener
        // calls show and fillContent on it.
        super.onCreate(savedInstanceState);
        //状态栏透明
        setStatusBarGradiant(this);
        setContentView(R.layout.activity_main);
        TLog.i("MainUI create!!");
        instance=this;
        initViews();
        initEvents();
        fillContent();
        // The index extra defaults to -1, and only values above 0 switch tabs. currentIndex is
        // still 0 here, so even index 1 is not short-circuited. For example, index=3 with a url
        // sets that url as the tab 3 panel's tag and clicks it.
        int pos=getIntent().getIntExtra("index", -1);
        if(pos>0) {
            setSelectItem(pos, getIntent().getStringExtra("url"));
        }
        checkVersion();
        checkPermission();
    }

    /**
     * Points to the most recently created MainUI and is written in onCreate. getInstance returns
     * null before any onCreate has run.
     */
    public static MainUI instance;

    /****
     * 获得当前的实例
     * @return
     */
    public static MainUI getInstance(){
        return instance;
    }

    //是否程序在前台运行
    public static boolean isFront=false;


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TLog.i("MainUI onNewIntent!!");
        // Handles the index and url extras the same way onCreate does, for an intent delivered to
        // an activity that already exists. The existing fragments are reused, not rebuilt.
        int pos=intent.getIntExtra("index", -1);
        String url=intent.getStringExtra("url");
        if(pos>0) {
            setSelectItem(pos, url);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        isFront=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront=true;
        // stopService only runs when serviceIntent holds a value. The same guard is repeated in
        // onDestroy.
        if(this.serviceIntent!=null) {
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.serviceIntent!=null) {
            stopService(serviceIntent);
        }
    }


    public void checkVersion(){
        // Starts UpdateService with the extra "checkversion" set to "1". It is called once from
        // each onCreate.
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("checkversion", "1");
        startService(intent);
    }


    /**
     * 初始化底部菜单控件
     */
    public void initViews(){
        tab1Tv=(TextView)findViewById(R.id.tab1_tv);
        tab2Tv=(TextView)findViewById(R.id.tab2_tv);
        tab3Tv=(TextView)findViewById(R.id.tab3_tv);
        tab4Tv=(TextView)findViewById(R.id.tab4_tv);
        tab1Img=(ImageView)findViewById(R.id.tab1_img);
        tab2Img=(ImageView)findViewById(R.id.tab2_img);
        tab3Img=(ImageView)findViewById(R.id.tab3_img);
        tab4Img=(ImageView)findViewById(R.id.tab4_img);
        panel1=findViewById(R.id.tab1_panel);
        panel2=findViewById(R.id.tab2_panel);
        panel3=findViewById(R.id.tab3_panel);
        panel4=findViewById(R.id.tab4_panel);
    }

    /***
     * 将碎片隐藏起来
     * @param fragmentTransaction
     */
    private void hideFragment(FragmentTransaction fragmentTransaction){
        // Only queues hide operations on the caller's transaction. The caller then queues a show
        // or an add, so after commit just one tab fragment is visible. Fragments not yet created
        // are null and are skipped.
        TLog.i("fragmentCnt :" + getSupportFragmentManager().getBackStackEntryCount());
        if(fragmentHome!=null){
            fragmentTransaction.hide(fragmentHome);
        }
        if(fragmentClassify!=null){
            fragmentTransaction.hide(fragmentClassify);
        }
        if(fragmentCart!=null){
            fragmentTransaction.hide(fragmentCart);
        }
        if(fragmentMine!=null){
            fragmentTransaction.hide(fragmentMine);
        }
    }

    /****
     * 切换到指定位置的菜单
     * @param pos
     */
    public void setSelectItem(int pos, String url){
        // Returns early when the tab is already current, so a new url for the current tab is
        // dropped. Values outside 1 to 4 do nothing. The tag persists on the panel, so a later
        // manual click on tabs 2 to 4 reuses the last url set here. The tab 1 listener never reads
        // the tag.
        if(currentIndex==pos){
            return ;
        }
        if(pos==1){
            findViewById(R.id.tab1_panel).setTag(url);
            findViewById(R.id.tab1_panel).performClick();
        }else if(pos==2){
            findViewById(R.id.tab2_panel).setTag(url);
            findViewById(R.id.tab2_panel).performClick();
        }else if(pos==3){
            findViewById(R.id.tab3_panel).setTag(url);
            findViewById(R.id.tab3_panel).performClick();
        }else if(pos==4){
            findViewById(R.id.tab4_panel).setTag(url);
            findViewById(R.id.tab4_panel).performClick();
        }
    }



    /**
     * Resets all four tabs to the normal text colour, the "_sel" icons and no background, then
     * marks the clicked tab with the active colour, the "_nor" icon and the tab background. Tab 1
     * applies the gradient status bar and the others clear it. currentIndex is updated only inside
     * a matched branch.
     */
    public void setSelectItem(TextView clickView){
        if(clickView==null){
            return ;
        }
        if(clickView!=null){
            // 将所有背景清空
            tab1Tv.setTextColor(getResources().getColor(R.color.tab_menu_normal));
            tab2Tv.setTextColor(getResources().getColor(R.color.tab_menu_normal));
            tab3Tv.setTextColor(getResources().getColor(R.color.tab_menu_normal));
            tab4Tv.setTextColor(getResources().getColor(R.color.tab_menu_normal));

            tab1Img.setImageResource(R.drawable.icon_tab1_sel);
            tab2Img.setImageResource(R.drawable.icon_tab2_sel);
            tab3Img.setImageResource(R.drawable.icon_tab3_sel);
            tab4Img.setImageResource(R.drawable.icon_tab4_sel);

            panel1.setBackgroundResource(0);
            panel2.setBackgroundResource(0);
            panel3.setBackgroundResource(0);
            panel4.setBackgroundResource(0);

            clickView.setTextColor(getResources().getColor(R.color.tab_menu_active));
            if(tab1Tv==clickView){
                currentIndex=1;
                panel1.setBackground(getResources().getDrawable(R.drawable.tab_menu_bg));
                tab1Img.setImageResource(R.drawable.icon_tab1_nor);
                setStatusBarGradiant(this);
            }else if(tab2Tv==clickView){
                currentIndex=2;
                panel2.setBackground(getResources().getDrawable(R.drawable.tab_menu_bg));
                tab2Img.setImageResource(R.drawable.icon_tab2_nor);
                clearStatusBarGradiant(this);
            }else if(tab3Tv==clickView){
                currentIndex=3;
                panel3.setBackground(getResources().getDrawable(R.drawable.tab_menu_bg));
                tab3Img.setImageResource(R.drawable.icon_tab3_nor);
                clearStatusBarGradiant(this);
            }else if(tab4Tv==clickView){
                // If reached without a token, the bar keeps the reset state with tab 4's text
                // active, currentIndex stays unchanged and the login screen opens. The tab 4
                // listener performs the same check before calling this method.
                String userToken= SharedPreferencesUtil.getString("USER_APP_TOKEN",null);
                if(StringUtils.isBlank(userToken)){
                    //如果未登录，需要先进行登录
                    Intent intent=new Intent(this, LoginV2UI.class);
                    startActivity(intent);
                    return ;
                }
                currentIndex=4;
                panel4.setBackground(getResources().getDrawable(R.drawable.tab_menu_bg));
                tab4Img.setImageResource(R.drawable.icon_tab4_nor);
                clearStatusBarGradiant(this);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 reloads the visible web fragment. When the home tab is showing,
        // currentFragment is null, so nothing reloads.
        if(requestCode==11 && currentFragment!=null){
            currentFragment.fillContent();
        }
    }

    /***
     * 按钮编码
     */
    public void initEvents(){

        this.findViewById(R.id.tab1_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                hideFragment(fragmentTransaction);
                // fragmentHome is never created here. It must already exist from fillContent, and
                // it is refreshed with fillContent() on every click.
                fragmentTransaction.show(fragmentHome);
                fragmentHome.fillContent();
                // A null currentFragment marks the home tab, which keeps onActivityResult from
                // refreshing anything while it is shown.
                currentFragment=null;
                // commitAllowingStateLoss lets the switch go through even after the activity state
                // has been saved. In that case this change may be missing after a restore.
                fragmentTransaction.commitAllowingStateLoss();
                setSelectItem(tab1Tv);
            }
        });

        findViewById(R.id.tab2_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = MainUI.this.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                hideFragment(fragmentTransaction);
                // The first click creates the fragment and adds it with a back stack entry,
                // ignoring any url tag. Later clicks show the existing fragment and reload it with
                // the panel's tag, which is null unless setSelectItem has set it.
                if(fragmentClassify==null){
                    fragmentClassify=new Tab2Fragment();
                    fragmentTransaction.add(R.id.fragment_content_main, fragmentClassify);
                    fragmentTransaction.addToBackStack(null);
                }else {
                    fragmentTransaction.show(fragmentClassify);
                    String url=(String)v.getTag();
                    fragmentClassify.fillContent(url);
                }
                currentFragment=fragmentClassify;
                fragmentTransaction.commitAllowingStateLoss();
                setSelectItem(tab2Tv);
            }
        });
        findViewById(R.id.tab3_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = MainUI.this.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                hideFragment(fragmentTransaction);
                // Same lazy create-or-show pattern as tab 2, applied to the tab 3 fragment.
                if(fragmentCart==null){
                    fragmentCart=new Tab3Fragment();
                    fragmentTransaction.add(R.id.fragment_content_main, fragmentCart);
                    fragmentTransaction.addToBackStack(null);
                }else {
                    fragmentTransaction.show(fragmentCart);
                    String url=(String)v.getTag();
                    fragmentCart.fillContent(url);
                }
                currentFragment=fragmentCart;
                fragmentTransaction.commitAllowingStateLoss();
                setSelectItem(tab3Tv);
            }
        });

        findViewById(R.id.tab4_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is checked before any transaction begins. Without a token, the current
                // fragment stays visible and only the login screen is started.
                String userToken= SharedPreferencesUtil.getString("USER_APP_TOKEN",null);
                if(StringUtils.isBlank(userToken)){
                    //如果未登录，需要先进行登录
                    Intent intent=new Intent(MainUI.this, LoginV2UI.class);
                    startActivity(intent);
                    return ;
                }
                FragmentManager fm = MainUI.this.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                hideFragment(fragmentTransaction);
                if(fragmentMine==null){
                    fragmentMine=new Tab4Fragment();
                    fragmentTransaction.add(R.id.fragment_content_main, fragmentMine);
                    fragmentTransaction.addToBackStack(null);
                }else {
                    fragmentTransaction.show(fragmentMine);
                    String url=(String)v.getTag();
                    fragmentMine.fillContent(url);
                }
                currentFragment=fragmentMine;
                fragmentTransaction.commitAllowingStateLoss();
                setSelectItem(tab4Tv);
            }
        });

    }
    /***
     * 连按两次返回键退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 800 ms exit the app. For example, a press at 10000 ms shows the
        // toast and stores 10000. A press at 10500 (a difference of 500, which is 800 or less)
        // exits. A press at 11000 (a difference of 1000) would instead show the toast again and
        // store 11000.
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            if(System.currentTimeMillis()-pressTime>800) {
                pressTime = System.currentTimeMillis();
                showToastMsg("再按一次, 退出程序");
            }else{
                // finish alone would close only this activity. killProcess and System.exit end the
                // whole process, including any other activities and started services in it.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            // Returning true consumes every back key press, so super.onKeyDown never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    TextView tab1Tv;
    TextView tab2Tv;
    TextView tab3Tv;
    TextView tab4Tv;
    ImageView tab1Img;
    ImageView tab2Img;
    ImageView tab3Img;
    ImageView tab4Img;
    View panel1;
    View panel2;
    View panel3;
    View panel4;

    /**
     * 0 means no tab has been marked through setSelectItem(TextView) yet. After that it holds 1 to
     * 4.
     */
    int currentIndex=0;
    /**
     * Points to the web fragment of the visible tab, or null when the home tab is showing.
     */
    BaseWebFragment currentFragment;
    BaseFragment fragmentHome;
    BaseWebFragment  fragmentClassify;
    BaseWebFragment  fragmentCart;
    BaseWebFragment  fragmentMine;
    /***
     * 第一次填充参数
     */
    public void fillContent(){
        // A fresh activity normally starts with an empty back stack. A non-zero count means
        // entries were restored with saved state. The container views are then removed and the
        // whole stack is popped synchronously, ignoring any exception, before a new home fragment
        // is added.
        int stackCnt= getSupportFragmentManager().getBackStackEntryCount();
        if(stackCnt==0){
            TLog.i("fragment正常!"+stackCnt);
        } else {
            FrameLayout contentFrame=(FrameLayout)findViewById(R.id.fragment_content_main);
            TLog.i("fragment异常!"+stackCnt+",开始清除!"+contentFrame.getChildCount());
            contentFrame.removeAllViews();
            FragmentManager fm = getSupportFragmentManager();
            for(int i=0;i<stackCnt;i++){
                try{
                    // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry.
                    // executePendingTransactions applies the pop immediately, instead of after
                    // this method returns.
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.executePendingTransactions();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment fields for tabs 2 to 4 are still null at this point, so those tabs are
        // recreated lazily on their first click.
        fragmentHome=new Tab1Fragment();
        fragmentTransaction.add(R.id.fragment_content_main, fragmentHome);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Every first-time add, here and in the tab listeners, adds a back stack entry. That entry
        // count is what this method checks on the next creation.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }



    /**
     * A single formatter shared by every formatUTC call. Each call reapplies its own pattern, so
     * the formatter keeps the pattern of the most recent call.
     */
    private static   SimpleDateFormat sdf;
    /**
     *  UTC时间(毫秒)转换成指定格式的日期 <br/>
     *  @param _Millisecond UTC时间（毫秒）
     *  @param _pattern 格式化模式，如果为空则使用默认模式：yyyy-MM-dd HH:mm:ss
     *  @return 返回转换后的时间
     */
    public static String formatUTC(long _Millisecond, final String _pattern) {

        // A null or empty pattern falls back to the default. For example, formatUTC(0, null)
        // formats the epoch in the device's default time zone, giving "1970-01-01 08:00:00" at
        // UTC+8. Locale.CHINA affects only localized names such as months and weekdays.
        String strPattern = TextUtils.isEmpty(_pattern) ? "yyyy-MM-dd HH:mm:ss" : _pattern;

        if (sdf == null) {
            try {
                // An invalid pattern makes the constructor throw. The exception is swallowed, sdf
                // stays null and the method returns "NULL". Once sdf exists, applyPattern is not
                // wrapped, so an invalid pattern there throws to the caller.
                sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
            } catch (Throwable e) {
            }
        } else {
            sdf.applyPattern(strPattern);
        }
        return sdf == null ? "NULL" : sdf.format(_Millisecond);
    }



}
