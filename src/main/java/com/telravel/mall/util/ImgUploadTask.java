/*
 * Uploads one JPEG image as a multipart/form-data POST on a background thread and hands the
 * server's reply text to the subclass's callback on the main thread. The image comes from the byte
 * array when one was given, otherwise from the file. Each top-level key of the JSON params string
 * becomes its own text field, written before the file part and the closing boundary.
 */
package com.telravel.mall.util;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.net.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 图片上传 (multipart), 应答交给callback
 */
public abstract class ImgUploadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Fixed once per process at class load and shared by every upload; the same value appears in
     * the Content-Type header and in each part delimiter.
     */
    static final String BOUNDARY = "----wsapp" + System.currentTimeMillis();

    String url;
    String params;
    byte[] bytes;
    File file;
    /**
     * Stays null when anything in doInBackground throws, so callback receives null on failure.
     */
    String response;

    public ImgUploadTask(String url, byte[] bytes, String params) {
        this.url = url;
        this.bytes = bytes;
        this.params = params;
    }

    public ImgUploadTask(String url, File file, String params) {
        this.url = url;
        this.file = file;
        this.params = params;
    }

    public abstract void callback(String msg);

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            byte[] data = bytes != null ? bytes : PickImgUtils.getBytes(new FileInputStream(file));
            conn = HttpUtils.open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = conn.getOutputStream();
            // 页面参数 (JSON) 作为表单字段
            if (StringUtils.isNotBlank(params)) {
                // For params {"kind":"avatar"} this writes one field named kind with value avatar;
                // a nested value is written in its string form.
                for (Map.Entry<String, Object> entry : JSONObject.parseObject(params).entrySet()) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            response = HttpUtils.read(conn);
        } catch (Exception e) {
            TLog.i("上传失败:" + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback(response);
    }
}
