/*
 * Activity that hosts a WsWebView for the page whose URL comes in the "url" extra, with a title
 * bar the page can drive. onCreate reads the URL, publishes the instance through getInstance so
 * other code can call setTitle, setRightText and updateProcess, binds the views, loads the page
 * and asks for storage and camera permissions. The right-hand text or icon calls the page's
 * rightBtnClick() script. Images from the picker (request 0) or the camera (request 1) are
 * uploaded with ImgUploadTask, using the URL, parameters and callback name held in static fields
 * of WsApplication.
 */
package com.telravel.mall.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravel.mall.R;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseFragmentUI;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.FileAccessor;
import com.telravel.mall.util.ImgUploadTask;
import com.telravel.mall.util.PickImgUtils;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 二级页面
 */
@SuppressLint("NewApi")
public class ChildUI extends BaseFragmentUI {
	/**
	 * Set in onCreate to the most recently created ChildUI.
	 */
	private static ChildUI instance;
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	public ImageView rightImg;
	public TextView titleTv,rightTv;
	public View topPanel;
	public WsWebView webView;

	String url = "";
	public static final String searchicon ="searchicon";

	public ProgressBar progressBar = null;

	public static ChildUI getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child);
		initParams();
		// Set before initViews, so code reached while the views are being bound already sees this
		// instance, although its view fields are still null until initViews returns.
		instance = this;
		initViews();
		initEvent();
		fillContent();
		checkPermission();
	}

	public void checkPermission() {
		// Runtime permission requests exist only from Android M onward. Only permissions not yet
		// granted are requested, and nothing is requested when both are already held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = new ArrayList<String>();

			// SD卡写入权限
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			// 相机权限
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.CAMERA);
			}
			String[] permissionsArray = permissions.toArray(new String[] {});

			if (permissions.size() > 0) {
				requestPermissions(permissionsArray, REQUEST_CODE_ASK_PERMISSIONS);
			}
		}
	}

	public void initParams() {
		url = getIntent().getStringExtra("url");
	}

	public String getUrl() {
		return url;
	}

	public void initEvent() {
		findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.return_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// rightTv and rightImg are bound in initViews, which must run first, and either may be
		// null if the layout lacks it.
		if(rightTv!=null)
			rightTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.loadUrl("javascript:rightBtnClick()");
			}
		});

		if(rightImg!=null)
			rightImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.loadUrl("javascript:rightBtnClick()");
			}
		});
	}

	public void fillContent() {

		// initViews has already loaded the login URL, and the loadUrl at the end of this method
		// then navigates to the page URL.
		if (Net.isNoTitleUrl(url)) {
			topPanel.setVisibility(View.GONE);
		}
		TLog.i("请求11url:" + url);
		showToastMsg("请求url:" + url);
		webView.loadUrl(url);
	}
	
	public void setTitle(String title){
		if(titleTv != null && title != null)
			titleTv.setText(title);
	}

	public void setRightText(String text){
		// The literal "searchicon" shows the search icon instead of text. Any other non-null text
		// shows the text view, and null hides it and clears its text.
		if(searchicon.equals(text) && rightImg != null) {// 图片
			rightImg.setVisibility(View.VISIBLE);
			rightImg.setImageResource(R.drawable.icon_header_search);
		}else if(rightTv != null){// 文字
			if(text != null){
				rightTv.setVisibility(View.VISIBLE);
				rightTv.setText(text);
			}else {
				rightTv.setVisibility(View.GONE);
				rightTv.setText("");
			}
		}
	}
	
	public void updateProcess(int h5Progress){
		if(progressBar != null){
			// Values from 2 to 89 show the bar and set it, and values above 99 hide it. The rest
			// (1 or less, or 90 to 99) only set the value: 95 sets 95 and leaves visibility as it
			// is, while 100 hides the bar.
			if(h5Progress > 1 && h5Progress < 90){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(h5Progress);
			} else if (h5Progress > 99){
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setProgress(h5Progress);
			}
		}
	}

	public void initViews() {
		webView = (WsWebView) findViewById(R.id.main_webview);

		webView.loadUrl(Net.getLoginUrl());
		topPanel = findViewById(R.id.top_panel);
		titleTv = (TextView) findViewById(R.id.title_tv);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		rightTv = (TextView) findViewById(R.id.right_tv);
		rightImg = (ImageView) findViewById(R.id.right_img);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		url = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK){
			// A refresh extra of 1 reloads the page, and the same result is still passed on to
			// doPhoto.
			if(data != null && data.getIntExtra("refresh", 0) == 1){
				webView.reload();
			}
			doPhoto(requestCode, data);
		}

	}

	String mFilePath = "";

	/**
	 * 使用系统选择相片
	 */
	private void doPhoto(int requestCode, Intent data) {
		// Request code 0 is the gallery pick, where the chosen image is read into memory and
		// uploaded as bytes; codes other than 0 and 1 are ignored.
		if (requestCode == 0) // 调取选择图片成功
		{
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			Uri uri = data.getData();
			if (uri != null) {
				try {
					byte[] bytes = PickImgUtils.getURIBytes(getContentResolver(), uri);
					String uploadFileUrl = WsApplication.uploadFileUrl;
					String uploadParams = WsApplication.uploadParams;
					final String uploadCallback = WsApplication.uploadCallback;
					new ImgUploadTask(uploadFileUrl,bytes,uploadParams){
						@Override
						public void callback(String msg) {
							// The upload reply goes to the page function named by uploadCallback
							// as it was read when the upload began.
							webView.callFunction(uploadCallback, msg);
						}
					}.execute();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				}
			} else {
				TLog.i("未找到图像!");
			}
		} else if (requestCode == 1) {
			// Request code 1 is the camera: the photo path comes from WsApplication.camearPath,
			// and a blank path skips the upload.
			String camearPath = WsApplication.camearPath;
			if (StringUtils.isNotBlank(camearPath)){
				String uploadFileUrl = WsApplication.uploadFileUrl;
				String uploadParams = WsApplication.uploadParams;
				final String uploadCallback = WsApplication.uploadCallback;
				new ImgUploadTask(uploadFileUrl,new File(camearPath),uploadParams){
					@Override
					public void callback(String msg) {
						webView.callFunction(uploadCallback, msg);
						// The path is cleared after the reply, so a later camera result with no
						// new path skips the upload.
						WsApplication.camearPath = "";
					}
				}.execute();
			}
		}
	}

	private void handleTackPicture() {
		if (!FileAccessor.isExistExternalStore()) {
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		File file = FileAccessor.getTackPicFilePath();
		Uri uri = null;
		if (file != null) {
			// 通过FileProvider创建一个content类型的Uri
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(WsApplication.getInstance(),
						WsApplication.getInstance().getPackageName() + ".fileprovider", file);
			} else {
				uri = Uri.fromFile(file);
			}

			if (uri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}
			mFilePath = file.getAbsolutePath();
		}
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 12);
	}
}
