package com.valdanor.basiccomponent.iris.task;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of the downloads of this process, by id.
 */
public class IrisTaskManager {
    private static final IrisTaskManager INSTANCE = new IrisTaskManager();
    private final Map<String, IrisTaskRecord> records = new ConcurrentHashMap<>();

    public static IrisTaskManager getInstance() {
        return INSTANCE;
    }

    public void add(IrisTaskRecord record) {
        if (record != null) {
            records.put(record.getId(), record);
        }
    }

    public IrisTaskRecord get(String id) {
        return id != null ? records.get(id) : null;
    }

    public void update(IrisTaskRecord record, long time, String pid) {
        if (record != null && records.containsKey(record.getId())) {
            record.setLastModification(time);
            Logger2.d("Iris.TaskManager", "update %s by pid %s", record.getId(), pid);
        }
    }

    public void remove(String id) {
        if (id != null) {
            records.remove(id);
        }
    }

    public void removeTask(String id, String reason) {
        Logger2.d("Iris.TaskManager", "removeTask %s reason:%s", id, reason);
        remove(id);
    }

    /**
     * How many records hold value in the column; "cache_filename" is the only column.
     */
    public int count(String column, Object value) {
        if (!"cache_filename".equals(column) || value == null) {
            return 0;
        }
        int count = 0;
        for (IrisTaskRecord record : records.values()) {
            if (TextUtils.equals(record.getCacheFileName(), value.toString())) {
                count++;
            }
        }
        return count;
    }
}
