package com.valdanor.foundation.basekit.entity;

import android.text.TextUtils;

/**
 * A photo picked or taken on the device and, once uploaded, its remote URL. Two photos are equal
 * when they have the same local path.
 */
public class PhotoInfo {

    private final String localPath;
    private String remoteUrl;

    public PhotoInfo(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof PhotoInfo && TextUtils.equals(localPath, ((PhotoInfo) o).localPath);
    }

    @Override
    public int hashCode() {
        return localPath != null ? localPath.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PhotoInfo{localPath='" + localPath + "', remoteUrl='" + remoteUrl + "'}";
    }
}
