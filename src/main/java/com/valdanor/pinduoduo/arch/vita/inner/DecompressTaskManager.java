/*
 * Keeps a static per-component-key registry of BackupCompDecompressTask and sends decompress cost
 * and failure events to the Vita reporter. The registry methods are synchronized on the class, so
 * getTask's check-then-replace cannot interleave with removeTask or isDecompressed. A task is
 * reused while unfinished and replaced once finished, so the registry always holds the newest task
 * for a key.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DecompressTaskManager {
    private static final Map<String, BackupCompDecompressTask> TASK_MAP = new ConcurrentHashMap<>();

    /**
     * Returns null for an empty key. A missing, null or finished entry is replaced by a new task,
     * so after a successful copy the next call gets a fresh task with copyStarted false.
     */
    public static synchronized BackupCompDecompressTask getTask(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return null;
        }
        if (TASK_MAP.containsKey(compKey)) {
            BackupCompDecompressTask task = SafeCollections.get(TASK_MAP, compKey);
            if (task != null
                    && !task.getCurrentStatus()) { //此处只判断copy是否结束，没有判断copy是否成功。
                return task;
            }
        }
        BackupCompDecompressTask decompressTask = new BackupCompDecompressTask();
        SafeCollections.put(TASK_MAP, compKey, decompressTask);
        return decompressTask;
    }

    public static synchronized boolean removeTask(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        TASK_MAP.remove(compKey);
        return true;
    }

    /**
     * True only while the current entry has finished. A getTask call after completion stores a new
     * unfinished task, so this turns false again until that task finishes.
     */
    public static synchronized boolean isDecompressed(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            return false;
        }
        if (!TASK_MAP.containsKey(compKey)) {
            return false;
        }
        BackupCompDecompressTask task = SafeCollections.get(TASK_MAP, compKey);
        if (task == null) {
            return false;
        }
        return task.getCurrentStatus();
    }

    /**
     * Both helpers send the same event name. A cost event carries costTime in milliseconds as a
     * string, and a failure event carries the error message under decompressFailed instead.
     */
    public static void reportDecompressCost(String compKey, long cost, int type) {
        VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "componentName", CompIdUtils.getCompId(compKey));
        SafeCollections.put((Map) tags, "costTime", cost + "");
        SafeCollections.put((Map) tags, "backupType", type + "");
        reporter.onReport("backup_component_decompress", null, tags, null, null);
    }

    public static void reportDecompressFailure(String compKey, String msg, int type) {
        VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
        HashMap<String, String> stringTags = new HashMap<>();
        SafeCollections.put((Map) stringTags, "componentName", CompIdUtils.getCompId(compKey));
        SafeCollections.put((Map) stringTags, "backupType", type + "");
        SafeCollections.put((Map) stringTags, "decompressFailed", msg);
        reporter.onReport("backup_component_decompress", null, stringTags, null, null);
    }
}
