// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.report;

import java.util.Map;

/**
 * Where the kernel layer sends its statistics: id/value counters, key-value records, PMM metrics
 * and static-resource load metrics.
 */
public interface Reporter {

    void report(int id, int value);

    void reportDaily(int id, int value);

    void reportKV(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue);

    void reportPMM(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue);

    void a(com.android.a.a.c.b_2 metric);
}
