/*
 * Holds one page's timing data: its id and start time, flags for draw end and reporting, and two
 * lazily created ConcurrentHashMaps of stage durations and string tags.
 */
package com.valdanor.foundation.apm.page_time;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageRecord {
    public int pageId;
    public long startTime = 0L;
    public boolean drawEndObserved = false;
    public boolean reported = false;
    /**
     * ConcurrentHashMap rejects null keys, so the recorder checks for an empty key before it calls
     * hasFloat or hasTag.
     */
    private Map<String, Float> floats;
    private Map<String, String> tags;

    public void putFloat(String key, Float value) {
        SafeCollections.put(getFloats(), key, value);
    }

    public boolean hasFloat(String key) {
        return getFloats().containsKey(key);
    }

    public void putTag(String key, String value) {
        SafeCollections.put(getTags(), key, value);
    }

    public boolean hasTag(String key) {
        return getTags().containsKey(key);
    }

    public Map<String, String> getTags() {
        if (tags == null) {
            tags = new ConcurrentHashMap<>();
        }
        return tags;
    }

    public Map<String, Float> getFloats() {
        if (floats == null) {
            floats = new ConcurrentHashMap<>();
        }
        return floats;
    }
}
