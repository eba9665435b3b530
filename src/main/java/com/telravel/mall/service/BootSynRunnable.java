/*
 * Startup housekeeping that first deals with saved crash logs and then checks the splash image.
 * Crash text stored in preferences is uploaded on one thread and also written to a timestamped
 * .log file on external storage, after which the preference is cleared. Every .log file in the
 * error-log folder is then uploaded on another thread, and only the files the server accepted are
 * deleted. checkSplash requests a download of the splash image named in the cached splash JSON
 * when that image is missing from the download folder.
 */
package com.telravel.mall.service;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.HttpUtils;
import com.telravel.mall.net.Net;
import com.telravel.mall.util.FileUtils;
import com.telravel.mall.util.PickImgUtils;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 启动同步任务
 */
public class BootSynRunnable implements Runnable {
	
	/** 日期格式化工具 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	@Override
	public void run() {
		uploadErrLog();
		checkSplash();
	}
	
	public void checkSplash(){
		// This class only reads the cached splash JSON, and a blank value skips the whole check.
		String json = SharedPreferencesUtil.getString("RESOURCE_APP_SPLASH","");
		if(StringUtils.isNotBlank(json)){
			try {
				JSONObject jsonObject = JSONObject.parseObject(json);
				String imageName = jsonObject.getString("image");
				String path = FileUtils.getPath(FileUtils.FolderType.DOWNLOAD);
				File imgFile = new File(path+"/"+imageName);
				if(!imgFile.exists()){
					// The URL is the CDN host followed directly by the image name. All three
					// listener callbacks are empty, so where the file ends up is left to
					// HttpUtils.download.
					HttpUtils.download(Net.getCdnHost()+imageName,new HttpUtils.OnDownloadListener() {
						
						@Override
						public void onDownloadSuccess(File file) {
							
						}
						
						@Override
						public void onDownloading(int progress) {
							
						}
						
						@Override
						public void onDownloadFailed(Exception e) {
							
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 上传错误日志或在sd卡生成错误日志
	 */
	public void uploadErrLog(){
		String content = SharedPreferencesUtil.getString("CRASH_LOG_CONTENT", "");
		/**上传到服务器*/
		if(StringUtils.isNotBlank(content)){
			// The upload thread sends the content read here, since the .log file below clears
			// CRASH_LOG_CONTENT; it clears it only when the server answers type "1".
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String method = Net.getHost() + "/app/uploadErrorLog.do";
					String token = SharedPreferencesUtil.getString("USER_APP_TOKEN","");
					
					// The app token is sent as the deviceid field.
					JSONObject jsonObject = HttpUtils.sendReqJson(method,new String[]{"deviceid","content"},token,content);
					if (jsonObject != null) {
						String type = jsonObject.getString("type");
						if ("1".equals(type)) {
							SharedPreferencesUtil.putString("CRASH_LOG_CONTENT","");
						}
					}
				}
			}).start();
		}
		
		/**在存储卡生成错误日志文件*/
		if(StringUtils.isNotBlank(content) && FileUtils.isSdcardExist()){
            long stamp = System.currentTimeMillis();
            String str = format.format(new Date());
            // The name joins crash_, the app token, the formatted time, the millisecond stamp and
            // .log, so the stamp keeps apart two files written within the same second.
            String fileName = "crash_" + SharedPreferencesUtil.getString("USER_APP_TOKEN", "") + "_" + str + "_" + stamp + ".log";
            
            try {
            	String path = FileUtils.getPath(FileUtils.FolderType.ERROR_LOG);
                FileUtils.createDirFile(path);
                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(content.getBytes());
                fos.close();
                // The preference is cleared only after the write succeeds; on an IOException the
                // content stays in preferences for the next run.
                SharedPreferencesUtil.putString("CRASH_LOG_CONTENT","");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		/**检查存储卡上的错误日志文件*/
        if(FileUtils.isSdcardExist()){
        	String path = FileUtils.getPath(FileUtils.FolderType.ERROR_LOG);
        	File file = new File(path);
        	if(file.exists()){
        		// The filter accepts any name ending in .log, so this scan also finds a file
        		// written just above.
        		File[] files = file.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File file) {
						if(file.getName().endsWith(".log")){
							return true;
						}
						return false;
					}
				});
        		if(files != null && files.length > 0){
        			new Thread(new Runnable() {
						
						@Override
						public void run() {
							String method = Net.getHost() + "/app/uploadErrorLog.do";
							String token = SharedPreferencesUtil.getString("USER_APP_TOKEN","");
							List<File> uploaded = new ArrayList<File>();
							// Each file is read as UTF-8 and sent on its own. A read error, or a
							// reply other than type "1", leaves that file in place for a later
							// run.
							for (File logFile : files) {
								try {
									String data = new String(PickImgUtils.getBytes(new FileInputStream(logFile)), "UTF-8");
									JSONObject jsonObject = HttpUtils.sendReqJson(method,new String[]{"deviceid","content"},token,data);
									if (jsonObject != null && "1".equals(jsonObject.getString("type"))) {
										uploaded.add(logFile);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Only accepted files are passed in, so when none were accepted the
							// empty array deletes nothing.
							deleteErrLog(uploaded.toArray(new File[0]));
						}
					}).start();
        		}
        	}
        }
	}
	
	/** 删除无用日志 */
	public void deleteErrLog(File[] files){
		// A null array and null entries are skipped, and the result of delete() is ignored.
		if(files != null){
			for(int i=0;i<files.length;i++){
				File file = files[i];
				if(file !=null ){
					file.delete();
				}
			}
		}
	}
}
