package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StPreConnectJob;
import com.valdanor.core.log.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callbacks of started pre-connect jobs, by task id, until the native side reports the end.
 */
public class PreConnectCallbacks {
    private static final PreConnectCallbacks INSTANCE = new PreConnectCallbacks();

    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();

    public static PreConnectCallbacks getInstance() {
        return INSTANCE;
    }

    public void register(int taskId, StPreConnectJob job, PreConnectCallback callback) {
        if (job != null && callback != null) {
            entries.put(taskId, new Entry(job, callback));
        }
    }

    public void onPreConnectFinished(int taskId, int error, int socketHandle) {
        Entry entry = entries.remove(taskId);
        if (entry == null) {
            Logger2.warn("PreConnectCallbacks", "no callback for taskId:%d, error:%d", taskId, error);
            return;
        }
        entry.callback.onPreConnectResult(entry.job, error);
    }

    private static class Entry {
        final StPreConnectJob job;
        final PreConnectCallback callback;

        Entry(StPreConnectJob job, PreConnectCallback callback) {
            this.job = job;
            this.callback = callback;
        }
    }
}
