package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.util.Map;

/**
 * Registered through ImplRegistry.trackerImpl. ErrorReporter2 sends its errors through
 * reportEvent, so calling ErrorReporter2 from here would loop.
 */
public interface TrackerImpl {

    /**
     *
     * @param time 上报时间
     * @param tags 上报标签
     * @param percentages  百分比
     */
    void reportMetrics(long time, Map<String, String> tags,
                       Map<String, Float> percentages);

    /**
     *
     * @param time 上报时间
     * @param tags 上报标签
     * @param counters 计数器
     * @param percentages 百分比
     */
    void reportMetricsWithCounts(long time, Map<String, String> tags,
                                 Map<String, Long> counters, Map<String, Float> percentages);

    void reportEvent(int eventCode, String eventParam);
}
