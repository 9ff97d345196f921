package com.valdanor.pinduoduo.common.upload.delegate;

import java.util.Map;

/**
 * Where the host app takes upload reports: metrics of every finished upload, and errors.
 */
public interface ReportDelegate {
    void report(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longFields,
            Map<String, Float> floatFields);

    void report(int errorCode, String errorMessage, Map<String, String> tags, Map<String, Long> longFields,
            Map<String, Float> floatFields);
}
