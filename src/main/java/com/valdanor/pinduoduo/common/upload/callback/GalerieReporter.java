package com.valdanor.pinduoduo.common.upload.callback;

import com.valdanor.pinduoduo.common.upload.delegate.ReportDelegate;

import java.util.Map;

/**
 * The host app's upload reporter, as GalerieInnerImpl hands it over.
 */
public interface GalerieReporter extends ReportDelegate {
    void reportError(int errorCode, String errorMessage, Map<String, String> tags, Map<String, Long> longFields,
            Map<String, Float> floatFields);

    void reportMetrics(Map<String, String> dimensions, Map<String, String> tags, Map<String, Long> longFields,
            Map<String, Float> floatFields);

    @Override
    default void report(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longFields,
            Map<String, Float> floatFields) {
        reportMetrics(tags, extras, longFields, floatFields);
    }

    @Override
    default void report(int errorCode, String errorMessage, Map<String, String> tags, Map<String, Long> longFields,
            Map<String, Float> floatFields) {
        reportError(errorCode, errorMessage, tags, longFields, floatFields);
    }
}
