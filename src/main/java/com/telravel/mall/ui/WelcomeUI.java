/*
 * Full-screen splash screen that may show a cached promotional image and then, after staytime
 * milliseconds, opens MainWebUI and finishes itself. The image settings are read from a JSON
 * string in shared preferences, which can also override the wait.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.R;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.util.FileUtils;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TaskExecutor;

import java.io.File;

/**
 * 欢迎页面
 * <p>
 * 跳转首页
 */
public class WelcomeUI extends BaseUI {

    ImageView welcomeImg;

    /**
     * Wait in milliseconds before leaving the splash screen; fillContent may replace it, so it
     * must run before the task is scheduled.
     */
    long staytime=1000; //默认等待1s

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this stays ahead of the
        // layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setStatusBarUpperAPI21();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setStatusBarUpperAPI19();
        }
        setContentView(R.layout.activity_welcome);
        initViews();
        // Runs before scheduling so a staytime read from the stored JSON takes effect in the delay
        // below.
        fillContent();
        // 停留staytime后跳转首页
        TaskExecutor.scheduleTaskOnUiThread(staytime, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeUI.this,MainWebUI.class));
                finish();
            }
        });
    }

    public void initViews() {
        welcomeImg = (ImageView) findViewById(R.id.welcome_img);
    }

    public void fillContent() {
        // JSON stored under RESOURCE_APP_SPLASH with keys image (file name), endtime (epoch
        // milliseconds) and staytime (milliseconds).
        String splashJson = SharedPreferencesUtil.getString("RESOURCE_APP_SPLASH", "");
        if (StringUtils.isNotBlank(splashJson)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(splashJson);
                String imageName = jsonObject.getString("image");
                long endTime = jsonObject.getLongValue("endtime");
                staytime = jsonObject.getLongValue("staytime");
                // getLongValue yields 0 for a missing key, so a missing, zero or negative staytime
                // falls back to 1000 ms; a stored 3000 is kept as 3000 ms.
                if(staytime<1) staytime=1000l;
                //未过期
                if (endTime > System.currentTimeMillis()) {
                    String path = FileUtils.getPath(FileUtils.FolderType.DOWNLOAD);
                    // The image is shown only while endtime lies in the future and the file exists
                    // in the download folder; otherwise the layout's own image stays.
                    if (new File(path + "/" + imageName).exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(path + "/" + imageName);
                        welcomeImg.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception ex) {
                // A parse or decode failure is only logged. staytime keeps whatever value it had
                // when the exception was thrown, and the screen still navigates on.
                ex.printStackTrace();
            }
        }
    }

}
