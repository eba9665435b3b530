/*
 * Shows an available app update and installs it. The update comes in as a Version object in the
 * launching intent. onCreate reads that Version, binds the two text views, wires the buttons,
 * fills in the description and version name, and then asks for any missing storage or camera
 * permissions. The update button starts downloadApk, which shows a horizontal progress dialog fed
 * by HttpUtils.download callbacks. On success it hands the APK file to the system package
 * installer, then closes every activity in the app.
 */
package com.telravel.mall.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.WsApplication;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.service.Version;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.ui.base.IUi;
import com.telravel.mall.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 新版本
 *
 */
public class NewVersionUI extends BaseUI  implements IUi {

	TextView versionInfoTv,versionNameTv;

	Version version;

	/**
	 * Request code that tags this screen's runtime permission request.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_version);
		// initParams must run before fillContent because fillContent reads version, and initViews
		// must run before it because it writes to the bound text views.
		initParams();
		initViews();
		initEvents();
		fillContent();
		checkPermission();
	}

	/**
	 * 检测权限
	 */
	public void checkPermission(){
		// Runtime permissions exist only from API 23, so on older devices the whole check is
		// skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int checkStoragePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			List<String> mPermissionList = new ArrayList<>();
			if(checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			int checkCameraPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
			if(checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.CAMERA);
			}

			// Only the permissions not yet granted are collected; if both are already granted the
			// list is empty and nothing is requested.
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
			if(mPermissionList.size()>0){
				requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
				return;
			}
		}
	}

	public void initParams() {
		// Expects a serializable Version under the extra key "version"; fillContent leaves the
		// text empty when this is null.
		this.version=(Version) getIntent().getExtras().getSerializable("version");
	}

	public void fillContent() {
		if(this.version!=null){
			versionInfoTv.setText(version.getDescript());
			versionNameTv.setText("版本号"+version.getVersionName());
		}
	}

	@Override
	public void initViews() {
		versionInfoTv=(TextView)findViewById(R.id.version_tv);
		versionNameTv=(TextView)findViewById(R.id.versionname_tv);
	}
	
	/**
	 * Set to true once the download succeeds; the shown code only writes it.
	 */
	boolean complete=false;
	
	public void downloadUrl(Version version) {
		downloadApk(version);
	}
	
	ProgressDialog pBar = null;
	/**
	 * 2 * 60 * 1000 = 120000 ms, the delay for the runnable posted right after the dialog is
	 * shown.
	 */
	final int DOWN_LOAD_TIMEOUT = 2 * 60 * 1000;

	public void downloadApk(Version version){
		//  ProgressDialog.STYLE_SPINNER为旋转的滚轮，ProgressDialog.STYLE_HORIZONTAL为进度条
		pBar = new ProgressDialog(NewVersionUI.this,ProgressDialog.THEME_HOLO_LIGHT);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setMax(100);
		pBar.setCancelable(false);
		pBar.show();
		// Created on the UI thread, so every runnable posted from the download callbacks runs on
		// the main thread, where the dialog, toasts and startActivity are used.
		final Handler handler = new Handler();

		Runnable r = new Runnable() {

			@Override
			public void run() {
			}
		};
		handler.postDelayed(r, DOWN_LOAD_TIMEOUT);
		HttpUtils.download(version.getDownloadUrl(), new HttpUtils.OnDownloadListener() {
			@Override
			public void onDownloadSuccess(final File file) {
				complete=true;

				// Waits 500 ms after success before launching the installer.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showToastMsg("开始安装..");
						Intent intent = new Intent(Intent.ACTION_VIEW);  
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) { //判读版本是否在7.0以上
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Uri apkUri = FileProvider.getUriForFile(NewVersionUI.this.getApplicationContext(), "com.telravel.mall.fileprovider", file);
							intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						} else {
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						}
				        startActivity(intent);
				        // One second after the installer starts, finishAll and finish close the
				        // app's activities.
				        handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								WsApplication.getInstance().finishAll();
								finish();
							}
						}, 1000);
						
					}
				}, 500);
			}

			@Override
			public void onDownloading(final int progress) {
				// Progress is forwarded through the handler so setProgress runs on the main
				// thread; the dialog max of 100 means the value is treated as a percentage.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (pBar != null) {
							pBar.setProgress(progress);
						}
					}
				});

			}

			@Override
			public void onDownloadFailed( final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed before the error toast and alert so it
						// does not stay on screen over them.
						pBar.dismiss();
						showToastMsg("下载失败..:"+e.getMessage());
						new AlertDialog.Builder(NewVersionUI.this)
								.setCancelable(true)
								.setTitle("下载失败")
								.setMessage("网络异常，请稍后再试!")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
					}
				});

			}
		});
	}

	@Override
	public void initEvents() {
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
         
        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A download starts only when a Version is present and its download URL is not
				// blank; otherwise the tap does nothing.
				if(version!=null&&StringUtils.isNotBlank(version.getDownloadUrl())){
					showToastMsg("开始下载!");
					downloadUrl(version);
				}
				
			}
		});
        // Makes the window's root view clickable with no action, so taps on empty areas are
        // consumed and do nothing.
        this.getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
}
