/*
 * Hooks for sending metrics, events and errors; every default does nothing, and reportMetric
 * returns -1 where a local metric id is expected.
 */
package com.valdanor.pinduoduo.apm.common.interfaces;

import java.util.Map;

public interface MetricReporter
{
    default long reportMetric(String key, float value, int serialId, int priority, float sampleRatio, int flag)
    {
        return -1L;
    }

    default void reportEvent(long localMetricId, String eventName)
    {
        // 空实现
    }

    default void reportError(String metricKey, Map<String, String> tags, String throwableContent, boolean front) {

    }
}
