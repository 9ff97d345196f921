package com.valdanor.pinduoduo.common.upload.report;

import com.valdanor.pinduoduo.common.upload.entity.BreakPointInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resume records of split uploads, by breakpoint key, for the life of the process.
 */
public class BreakPointStore {
    private static final BreakPointStore INSTANCE = new BreakPointStore();
    private final Map<String, BreakPointInfo> records = new ConcurrentHashMap<>();

    public static BreakPointStore getInstance() {
        return INSTANCE;
    }

    /**
     * The unfinished record under this key, or null.
     */
    public BreakPointInfo get(String key) {
        BreakPointInfo info = key == null ? null : records.get(key);
        return info == null || info.isFinished() ? null : info;
    }

    public void save(String key, BreakPointInfo info) {
        if (key != null && info != null) {
            records.put(key, info);
        }
    }

    public void markFinished(String key) {
        BreakPointInfo info = key == null ? null : records.get(key);
        if (info != null) {
            info.setFinished(true);
        }
    }

    public void remove(String key) {
        if (key != null) {
            records.remove(key);
        }
    }
}
