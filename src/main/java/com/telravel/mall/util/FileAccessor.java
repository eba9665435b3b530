/*
 * Gives the camera a fresh output path, <app external files>/download/camera/IMG_<current
 * millis>.jpg, creating the folders but not the file itself.
 */
package com.telravel.mall.util;

import java.io.File;

public class FileAccessor {

    public static boolean isExistExternalStore() {
        return FileUtils.isSdcardExist();
    }

    /**
     * 新的拍照文件
     */
    public static File getTackPicFilePath() {
        File dir = new File(FileUtils.getPath(FileUtils.FolderType.DOWNLOAD), "camera");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
