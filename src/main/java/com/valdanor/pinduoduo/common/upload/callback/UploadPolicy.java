package com.valdanor.pinduoduo.common.upload.callback;

import java.util.Map;

/**
 * Where an upload gets its signature and which headers that request carries. Older callers name
 * the signature URL getUrl.
 */
public interface UploadPolicy {
    default String getSignatureUrl() {
        return getUrl();
    }

    default String getUrl() {
        return null;
    }

    Map<String, String> getHeaders();
}
