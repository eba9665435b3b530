/*
 * Resolves per-type folders inside the app's external files directory and checks whether external
 * storage is mounted.
 */
package com.telravel.mall.util;

import android.os.Environment;

import com.telravel.mall.WsApplication;

import java.io.File;

public class FileUtils {

    public enum FolderType {
        DOWNLOAD("download"), ERROR_LOG("errorlog");

        final String dir;

        FolderType(String dir) {
            this.dir = dir;
        }
    }

    /**
     * 应用在存储卡上的目录, 以分隔符结尾
     */
    public static String getPath(FolderType type) {
        // The folder is created on every call; DOWNLOAD gives ".../download/" with a trailing
        // separator, so callers can append a file name directly.
        File dir = new File(WsApplication.getInstance().getExternalFilesDir(null), type.dir);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean isSdcardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void createDirFile(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
