package com.valdanor.pinduoduo.xlog_upload;

import android.util.Pair;

/**
 * What the app tells the log uploader about the current user and device, read at each upload.
 */
public interface UploadInfoProvider {

    /**
     * Header name and value that authorise the upload.
     */
    Pair<String, String> getAuthHeader();

    long getCurrentTime();

    String getAppId();

    String getExtraInfo();

    boolean isDebug();

    String getUserId();

    /**
     * Maps a file name before it is sent.
     */
    String convert(String str);
}
