/*
 * Activity base that requests, in one call, every permission in needPermissions that is not yet
 * granted. Below API 23 it does nothing, because those permissions are granted at install.
 */
package com.telravel.mall.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.telravel.mall.ui.base.BaseFragmentUI;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请尚未授予的运行时权限
 */
public class CheckPermissionsActivity extends BaseFragmentUI {
    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * Protected, so a subclass can replace the list before calling checkPermission.
     */
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };

    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            for (String permission : needPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission);
                }
            }
            // When everything is already granted, no dialog is shown.
            if (permissions.size() > 0) {
                // Results return through onRequestPermissionsResult with request code 0, and that
                // callback is not handled in this class.
                requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
            }
        }
    }
}
