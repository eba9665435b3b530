/*
 * Serializable holder for an app version entry: numeric code, name, description and download URL,
 * with bean accessors. The fixed serialVersionUID keeps serialized instances readable while the
 * fields stay the same.
 */
package com.telravel.mall.service;

import java.io.Serializable;

public class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so comparing version codes needs a null check before unboxing.
     */
    private Integer versionCode;
    private String versionName;
    private String descript;
    private String downloadUrl;

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
