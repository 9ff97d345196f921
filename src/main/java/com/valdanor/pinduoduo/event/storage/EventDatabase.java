package com.valdanor.pinduoduo.event.storage;

import android.util.Pair;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.config.EventListener;
import com.valdanor.pinduoduo.event.entity.EventReportable;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.store.EventStorage;

import java.util.List;
import java.util.Set;

/**
 * The stored logs, kept by the registered storeClass. Runs on the storage thread. Without a
 * store nothing is kept and nothing is loaded.
 */
public class EventDatabase {

    private static final String TAG = "Event.Database";

    private static volatile EventStorage store;

    public static Set<Pair<String, Integer>> loadPendingEvents() {
        EventStorage storage = getStore();
        return storage == null ? null : storage.listBizPriorities();
    }

    public static void onLogAdded(EventReportable log) {
        EventLogger.log(TAG, "add logId=%s", log.getLogId());
    }

    /**
     * A log is not stored once the store holds the general config's disk cache limit; it is then
     * only kept in memory.
     */
    public static void saveLog(EventReportable log) {
        EventStorage storage = getStore();
        if (storage == null) {
            return;
        }
        int limit = ConfigManager.getInstance().getGeneralConfig().getDiskCacheLimit();
        if (storage.count() >= limit) {
            EventLogger.warn(TAG, "disk cache full (%d), logId=%s kept in memory only", limit, log.getLogId());
            return;
        }
        storage.save(log);
    }

    public static void onLogSaved(EventReportable log) {
        EventLogger.log(TAG, "saved logId=%s", log.getLogId());
    }

    public static List<EventReportable> queryLogs(String domain, int port, int count, int currentCount) {
        EventStorage storage = getStore();
        return storage == null ? null : storage.query(domain, count, currentCount, port);
    }

    public static void deleteLogs(List<String> logIds) {
        EventStorage storage = getStore();
        if (storage != null) {
            storage.deleteAll(logIds);
        }
    }

    public static void deleteDomainLogs(String domain) {
        EventStorage storage = getStore();
        if (storage != null) {
            storage.delete(domain);
        }
    }

    private static EventStorage getStore() {
        if (store == null) {
            synchronized (EventDatabase.class) {
                EventListener config = EventRegistry.getListener();
                if (store == null && config != null) {
                    store = EventListener.newInstance(config.storeClass);
                }
            }
        }
        return store;
    }
}
