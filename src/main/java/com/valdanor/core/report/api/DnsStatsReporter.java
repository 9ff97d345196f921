package com.valdanor.core.report.api;

import java.util.Map;

/**
 * Reports timing statistics with their tags and values.
 */
public interface DnsStatsReporter {
    void report(long costTime, Map<String, String> extra);

    void report(long costTime, Map<String, String> extra, Map<String, Float> stats);

    void report(long costTime, Map<String, String> extra, Map<String, String> resource, Map<String, Long> params);
}
