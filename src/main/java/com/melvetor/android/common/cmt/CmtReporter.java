package com.melvetor.android.common.cmt;

import com.valdanor.core.track.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events under a group id and key, sent as custom reports.
 */
public class CmtReporter {
    private static final CmtReporter INSTANCE = new CmtReporter();

    public static CmtReporter getInstance() {
        return INSTANCE;
    }

    /**
     * @param realtime whether the count should not wait for a batch; reports are always queued
     *                 the same way here
     */
    public void report(int groupId, String key, int count, boolean realtime) {
        Map<String, String> tags = new HashMap<>();
        tags.put("key", key);
        Map<String, Long> values = new HashMap<>();
        values.put("count", (long) count);
        EventTracker.getInstance().report(groupId, tags, values);
    }
}
