/*
 * Starts the two image sources, the camera writing to a new file and the gallery picker; their
 * results arrive in the activity's onActivityResult under request code 1 or 0.
 */
package com.telravel.mall.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class PhotoUtils {

    /**
     * 拍照, 照片写入新文件, 返回该文件路径 (结果请求码1)
     */
    public static String handleTackPicture(Activity activity) {
        // Without mounted storage nothing is started and "" is returned, so callers must read an
        // empty path as no capture.
        if (!FileAccessor.isExistExternalStore()) {
            return "";
        }
        File file = FileAccessor.getTackPicFilePath();
        // The authority must match a FileProvider declared for the package, or getUriForFile
        // throws; the grant flags let the camera app write through the uri.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, 1);
        return file.getAbsolutePath();
    }

    /**
     * 从相册选择 (结果请求码0)
     */
    public static void selectPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 0);
    }
}
