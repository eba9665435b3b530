/*
 * Sends form-encoded POST requests and file downloads over HttpURLConnection. Each connection
 * comes from open, which sets the timeouts and adds the saved token header when one exists. post
 * builds a UTF-8 form body, writes it, and reads the reply through read. Any non-200 status or
 * exception gives null, so callers see a single null for every failure. The JSON overloads parse
 * that body, while download works on its own thread and reports to the listener from that thread.
 */
package com.telravel.mall.net;

import com.alibaba.fastjson.JSONObject;
import com.telravel.mall.util.FileUtils;
import com.telravel.mall.util.PickImgUtils;
import com.telravel.mall.util.SharedPreferencesUtil;
import com.telravel.mall.util.StringUtils;
import com.telravel.mall.util.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 表单请求, 带上登录token
 */
public class HttpUtils {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT = 15000;

    /**
     * Every callback runs on the download thread, not the UI thread, so UI work must be posted by
     * the listener.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    /**
     * 请求并返回应答正文, 失败返回null
     */
    public static String sendReqJson(String url) {
        // Posts an empty form and returns the raw body string, not parsed JSON.
        return post(url, new HashMap<String, Object>());
    }

    public static JSONObject sendReqJson(String url, String[] names, String... values) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Pairs names with values by position, up to the shorter array. Example: names {a,b,c}
        // with values {1,2} sends a=1&b=2 and drops c. A repeated name keeps its last value.
        for (int i = 0; i < names.length && i < values.length; i++) {
            params.put(names[i], values[i]);
        }
        return sendReqJson(url, params);
    }

    public static JSONObject sendReqJson(String url, HashMap<String, Object> params) {
        String body = post(url, params);
        try {
            // Gives null both when the request failed and when the body does not parse.
            return body == null ? null : JSONObject.parseObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String post(String url, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // An & goes between pairs, never before the first one.
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as empty. URLEncoder turns a space into a plus, so "a b"
                // goes out as a+b. Pair order follows HashMap iteration, not insertion order.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue() == null ? "" : entry.getValue()), "UTF-8"));
            }
            // The body is fully encoded before connecting, so an encoding error never opens a
            // connection.
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            // The output stream is closed before read asks for the response code, which completes
            // the request.
            out.close();
            return read(conn);
        } catch (Exception e) {
            TLog.i("请求失败:" + url + " " + e);
            return null;
        } finally {
            // Runs on every path, including the successful return, so each connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 打开连接, 已登录时带token请求头 */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // A blank token sends no header, so requests go out without login.
        String token = SharedPreferencesUtil.getString("USER_APP_TOKEN", "");
        if (StringUtils.isNotBlank(token)) {
            conn.setRequestProperty("token", token);
        }
        return conn;
    }

    /** 读取应答正文, 非200返回null */
    public static String read(HttpURLConnection conn) throws IOException {
        // Any other status, such as 201 or 404, returns null without reading the error body.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        // Always decoded as UTF-8, whatever charset the response declares.
        return new String(PickImgUtils.getBytes(conn.getInputStream()), "UTF-8");
    }

    /**
     * 后台下载到下载目录, 文件名取url的文件名
     */
    public static void download(final String url, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    // A non-200 status is thrown as an IOException, so it reaches the listener
                    // through onDownloadFailed.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
                    }
                    // The name is the text after the last slash. Example: a URL ending in
                    // /a/app.apk saves app.apk, and any query string stays in the name. An
                    // existing file with that name is overwritten.
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    File file = new File(FileUtils.getPath(FileUtils.FolderType.DOWNLOAD), name);
                    // getContentLength is -1 when the length is unknown, and then no progress is
                    // reported.
                    long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    long sum = 0;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Progress is computed in long, so sum*100 cannot overflow int.
                            // Example: total 10000, sum 4096 gives 40. It fires after every chunk
                            // and can repeat a value.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    out.close();
                    in.close();
                    // Reported only after both streams are closed.
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    // Any exception, including the HTTP status one above, ends here.
                    listener.onDownloadFailed(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
