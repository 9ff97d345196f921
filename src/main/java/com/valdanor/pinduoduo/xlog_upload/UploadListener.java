package com.valdanor.pinduoduo.xlog_upload;

import java.util.Map;

public interface UploadListener {

    void onStart();

    void onProgress(long current, long total);

    /**
     * resultMap holds the server's answer fields, extraMap what was sent (uuid, date, file count).
     */
    void onEnd(boolean success, Map<String, String> resultMap, Map<String, String> extraMap);
}
