/*
 * Hosts a web view that shows the login page from Net, and exposes a static handle to the live
 * screen so other code can change its title, right-hand header item and progress bar. onCreate
 * reads the url extra, publishes the instance, binds the views, then hides the header and loads
 * the login page; onDestroy clears the handle. Picked or captured images come back through
 * onActivityResult and are uploaded with the address, parameters and callback name held in
 * WsApplication, and the server's reply is handed to the page's script callback.
 */
package com.telravel.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravel.mall.R;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.Net;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.ui.web.WsWebView;
import com.telravel.mall.util.FileAccessor;
import com.telravel.mall.util.ImgUploadTask;
import com.telravel.mall.util.PickImgUtils;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;

import java.io.File;

public class LoginUI extends BaseUI{
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no LoginUI is
	 * alive and callers must check for that.
	 */
	private static LoginUI instance;
	
	/**
	 * Sentinel for setRightText: passing this value shows the search icon instead of text.
	 */
	public static final String searchicon = "searchicon";
	public ImageView rightImg;
	public TextView rightTv;
	public TextView titleTv;
	public View topPanel;
	public WsWebView webView;
	
	String url = "";
	
	public static LoginUI getInstance() {
		return instance;
	}
	public ProgressBar progressBar = null;
	/**
	 * Absolute path of the file the camera was asked to write into, recorded by handleTackPicture.
	 */
	String mFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child);
		initParams();
		// Published before initViews runs, so the view fields can still be null here, which is why
		// the public setters check them for null.
		instance = this;
		initViews();
		fillContent();
	}
	
	public void initParams() {
		url = this.getIntent().getStringExtra("url");
	}
	
	public String getUrl() {
		return url;
	}
	
	public void fillContent() {
		topPanel.setVisibility(View.GONE);
		webView.loadUrl(Net.getLoginUrl());
	}
	public void setTitle(String str) {
		if(titleTv != null && str != null) {
			titleTv.setText(str);
		}
	}
	
	/**
	 * A null str hides and clears the text, while the search sentinel shows the image and leaves
	 * rightTv as it was.
	 */
	public void setRightText(String str) {
		if(searchicon.equals(str) && rightImg != null) {
			rightImg.setVisibility(View.VISIBLE);
			rightImg.setImageResource(R.drawable.icon_header_search);
		} else {
			if(rightTv != null) {
				if(str != null) {
					rightTv.setVisibility(View.VISIBLE);
					rightTv.setText(str);
				} else {
					rightTv.setVisibility(View.GONE);
					rightTv.setText("");
				}
			}
		}
	}
	
	/**
	 * Values 2 to 89 show the bar and set it, values above 99 hide it, and 0, 1 and 90 to 99 only
	 * set the progress without changing visibility; for example 95 advances a visible bar and 1
	 * leaves a hidden bar hidden.
	 */
	public void updateProcess(int newProgress) {
		if(progressBar != null) {
			if(newProgress > 1 && newProgress < 90) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			} else if(newProgress > 99){
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setProgress(newProgress);
			}
		}
	}

	public void initViews() {
		webView = (WsWebView)this.findViewById(R.id.main_webview);
		webView.loadUrl(Net.getLoginUrl());
		topPanel = this.findViewById(R.id.top_panel);
		titleTv = (TextView)this.findViewById(R.id.title_tv);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		rightTv = (TextView)this.findViewById(R.id.right_tv);
		rightImg = (ImageView)this.findViewById(R.id.right_img);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		url = null;
		instance = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers are ignored, so no toast appears for them.
		if(resultCode == RESULT_OK) {
			doPhoto(requestCode, data);
		}
	}
	
	private void doPhoto(int requestCode, final Intent data) {
		// Request code 0 carries a gallery pick whose content Uri is read fully into memory before
		// the upload.
		if (requestCode == 0) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			final Uri uri = data.getData();
			if (uri != null) {
				try {
					byte[] bytes = PickImgUtils.getURIBytes(this.getContentResolver(), uri);
					String uploadUrl = WsApplication.uploadFileUrl;
					String uploadParams = WsApplication.uploadParams;
					final String uploadCallback = WsApplication.uploadCallback;
					// The upload runs asynchronously; uploadCallback was copied into a final local
					// above, so the reply goes to the function name that was current when the
					// upload started.
					new ImgUploadTask(uploadUrl, bytes, uploadParams) {
						@Override
						public void callback(String str) {
							webView.callFunction(uploadCallback, str);
						}
					}.execute();
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				}
			} else {
				TLog.i("未找到图像!");
			}
		} else if(requestCode == 1) {
			// Request code 1 uploads the file whose path is held in WsApplication.camearPath; a
			// blank path skips the upload entirely.
			String path = WsApplication.camearPath;
			if(StringUtils.isNotBlank(path)) {
				String uploadUrl = WsApplication.uploadFileUrl;
				String uploadParams = WsApplication.uploadParams;
				final String uploadCallback = WsApplication.uploadCallback;
				new ImgUploadTask(uploadUrl, new File(path), uploadParams) {
					@Override
					public void callback(String str) {
						webView.callFunction(uploadCallback, str);
						// Clearing the stored path after the reply keeps a later result from
						// uploading the same photo again.
						WsApplication.camearPath = "";
					}
				}.execute();
			}
		}
	}
	
	private void handleTackPicture() {// 处理拍照
		// Without external storage the camera is not launched at all.
		if (!FileAccessor.isExistExternalStore()) { // 找不到内存卡
			return;
		}
		// 开启系统拍照的Action
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		File filePath = FileAccessor.getTackPicFilePath();
		if (filePath != null) {
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				imageUri = FileProvider.getUriForFile(
						WsApplication.getInstance(),
						WsApplication.getInstance().getPackageName()
								+ ".fileprovider", filePath);
			} else {
				imageUri = Uri.fromFile(filePath);
			}
			if (imageUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			}
			mFilePath = filePath.getAbsolutePath();
		}
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 12);
	}
}
