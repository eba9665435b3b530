/*
 * Hosts a single WsWebView that loads Net.getHost(), or restores its history after recreation, and
 * requests one location fix from the application's LocationService. It also checks for updates.
 * Activity results are routed by request code. Code 15 carries QR scan results, and accepted URLs
 * are loaded into the page. Codes 0 and 1, when successful, upload a gallery or camera image with
 * ImgUploadTask and pass the returned url to a page function through callFunction. The upload url,
 * parameters and callback name are read from WsApplication at the time of the upload. Back
 * navigates the web history first, then requires a second press within 800 ms to exit.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.telravel.mall.R;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.Net;
import com.telravel.mall.service.LocationService;
import com.telravel.mall.service.UpdateService;
import com.telravel.mall.ui.base.IBaiduLocation;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.FileAccessor;
import com.telravel.mall.util.ImgUploadTask;
import com.telravel.mall.util.PickImgUtils;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;

import java.io.File;

public class MainWebUI extends CheckPermissionsActivity {

    /**
     * Time of the last back press that was not used for web history. It follows the same 800 ms
     * rule as MainUI.
     */
    long pressTime = 0;
    private Intent serviceIntent;
    private WsWebView webView;
    /***
     * 启动程序, 检查版本
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.i("MainUI create!!");
        instance=this;
        setContentView(R.layout.activity_main_web);
        // initViews assigns webView, which restoreState and loadUrl below depend on.
        initViews();
        checkPermission();
        // With saved state, restoreState brings back the WebView's history instead of reloading
        // the host page. It pairs with saveState in onSaveInstanceState.
        if(savedInstanceState!=null){
            webView.restoreState(savedInstanceState);
        }else{
            String httpUrl=Net.getHost();
            webView.loadUrl(httpUrl);
        }
        checkVersion();
        // locationService must be assigned before startLocation runs, because startLocation calls
        // it without a null check.
        locationService = ((WsApplication) getApplication()).locationService;
        //注册监听
        locationService.registerListener(myListener);
        startLocation(null);


    }
    //定位服务
    private LocationService locationService;

    /**
     * Holds one optional callback, replaced on each startLocation call. onCreate passes null, so
     * at first only the toast in MyLocationListener reacts to a fix.
     */
    private IBaiduLocation locationListener;
    private static MainWebUI instance;
    /****
     * 获得当前的实例
     * @return
     */
    public static MainWebUI getInstance(){
        return instance;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


    public void checkVersion(){
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("checkversion", "1");
        startService(intent);
    }


    /**
     * 初始化WebView
     */
    public void initViews(){
        webView=(WsWebView)findViewById(R.id.ws_webview);
    }


    /***
     * 按返回键, 网页可后退则后退, 否则连按两次退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            // Web history takes priority, so the exit logic runs only when the page cannot go
            // back.
            if(webView.canGoBack()){
                webView.goBack();
                return true;
            }else if(System.currentTimeMillis()-pressTime>800) {
                pressTime = System.currentTimeMillis();
                showToastMsg("再按一次, 退出程序");
            }else{
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The request code for QR scanning. It is checked before resultCode, so scan results are
     * handled whatever the result code. Any other request code goes to doPhoto only on RESULT_OK.
     */
    public static final int REQUEST_CODE = 15;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 接收二维码扫描的结果
         *
         */
        if (requestCode == REQUEST_CODE){
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // result_type: 1 成功, 2 失败
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    Toast.makeText(this, "扫码成功", Toast.LENGTH_LONG).show();
                    if(Net.isHostUrl(result)
                        ||result.startsWith("https://dwz")
                        ) {
                        webView.loadUrl(result);
                    }
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }else if(resultCode == RESULT_OK){
            doPhoto(requestCode, data);
        }
    }

    /**
     * Shows a toast for any non-null result that is not a server error. It forwards every result,
     * including null ones and server errors, to the current locationListener.
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            //此处的BDLocation为定位结果信息类

            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                Toast.makeText(MainWebUI.this, "定位成功", Toast.LENGTH_LONG).show();
            }
            if(locationListener!=null){
                locationListener.onReceiveLocation(location);
            }

            if (location == null) {
                return;
            }

            if (location.getLocType() == BDLocation.TypeServerError) {

            }


        }

    }
    /**
     * This single instance is registered in onCreate and unregistered in onDestroy. Unregistering
     * needs the same object that was registered.
     */
    private MyLocationListener myListener = new MyLocationListener();

    boolean isSartLocation=false;
    /****
     * 开启一次定位
     * @param listener
     */
    public void startLocation(IBaiduLocation listener) {
        // If a last known location exists, the listener is called immediately with it. The fix
        // requested by start then arrives through myListener and is forwarded to the same
        // listener, so the listener can be called twice.
        this.locationListener=listener;
        BDLocation lastKnownLocation = locationService.getLastKnownLocation();
        if(lastKnownLocation!=null&&listener!=null){
            listener.onReceiveLocation(lastKnownLocation);
        }

        locationService.start();// 定位SDK
        // start之后会默认发起一次定位请求，开发者无须判断isStart并主动调用request
        isSartLocation=true;
    }

    /**
     * 定位停止
     */
    private void stopLocation() {
        // Stops the SDK but keeps both the listener registration and the service reference, so
        // startLocation can start it again.
        locationService.stop();
        isSartLocation=false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is unregistered before destroyLocation, because destroyLocation sets
        // locationService to null. After that, startLocation must not be called.
        locationService.unregisterListener(myListener);
        destroyLocation();
    }

    private void destroyLocation() {
        if (locationService != null) {
            locationService.stop();
            locationService = null;
        }
        isSartLocation=false;

    }


    /***
     * 上传相册或拍照获得的图片
     * @param requestCode
     * @param data
     */
    private void doPhoto(int requestCode, Intent data) {
        // Request code 0 carries a content Uri from the picker. Its bytes are read in full and
        // uploaded. The url, params and callback are copied into finals here so the anonymous task
        // captures their values at this moment. The dialog is shown before the upload and
        // dismissed after it.
        if (requestCode == 0) { // 从相册取图片
            if (data == null) {
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    byte[] bytes = PickImgUtils.getURIBytes(getContentResolver(), uri);
                    final String path= WsApplication.uploadFileUrl;
                    final String param= WsApplication.uploadParams;
                    final String callback= WsApplication.uploadCallback;
                    new ImgUploadTask(path, bytes, param){
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showCustomDialog();
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            dismissCustomDialog();
                        }

                        @Override
                        public void callback(String url) {
                            // Passes the uploaded file's url to the page function whose name came
                            // from WsApplication.uploadCallback.
                            webView.callFunction(callback, url);
                        }
                    }.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                }
            } else {
                TLog.i("未找到图像!");
            }
        } else if (requestCode == 1) { // 从拍照获得
            // Request code 1 reads the photo path from WsApplication.camearPath instead of from
            // the result intent. A blank path skips the upload.
            final String camearPath=WsApplication.camearPath;
            if(StringUtils.isNotBlank(camearPath)){
                final String path= WsApplication.uploadFileUrl;
                final String param= WsApplication.uploadParams;
                final String callback= WsApplication.uploadCallback;
                new ImgUploadTask(path, new File(camearPath), param){
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showCustomDialog();
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        dismissCustomDialog();
                    }

                    @Override
                    public void callback(String url) {
                        TLog.i("返回图片:"+ callback+":"+url);
                        webView.callFunction(callback, url);
                        // Clears the stored camera path after a successful callback, so a later
                        // result with code 1 does not upload the same file again.
                        WsApplication.camearPath ="";
                    }
                }.execute();
            }



        }
    }


    /*
    * 拍照 ->创建照片文件 ->照片写入该文件
    */
    private void handleTackPicture(){
        // Without external storage, no camera intent is started.
        if(!FileAccessor.isExistExternalStore()){
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // These grant flags let the camera app read and write the Uri passed as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        File file = FileAccessor.getTackPicFilePath();
        if (file != null) {
            Uri pictureUri;
            //如果SDK版本大于等于 7.0
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                pictureUri = FileProvider.getUriForFile(
                        WsApplication.getInstance(),
                        WsApplication.getInstance().getPackageName() + ".fileprovider",
                        file);
            } else {
                pictureUri = Uri.fromFile(file);
            }
            if (pictureUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            }
            // When getTackPicFilePath returns null, the camera still starts without EXTRA_OUTPUT
            // and mFilePath keeps its previous value.
            mFilePath = file.getAbsolutePath();
        }
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 12); // 从相机获取
    }

    String mFilePath="";

}
