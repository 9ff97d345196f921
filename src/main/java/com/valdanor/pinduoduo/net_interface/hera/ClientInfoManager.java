/*
 * Lazily creates one process-wide instance that answers client info lookups by key from a
 * concurrent cache and holds listeners for change notification. Creation uses double-checked
 * locking on the class, and the volatile field lets other threads see the finished instance.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * client 信息管理器
 */
public class ClientInfoManager {

    private static volatile ClientInfoManager instance;
    private Map<String, String> infoMap;
    private ConcurrentHashMap<String, String> infoCache;
    private CopyOnWriteArrayList<ClientInfoListener> listeners;

    private ClientInfoManager() {
        infoMap = new HashMap<>();
        infoCache = new ConcurrentHashMap<>();
        listeners = new CopyOnWriteArrayList<>();
    }

    public static ClientInfoManager getInstance() {
        if (instance == null) {
            synchronized (ClientInfoManager.class) {
                if (instance == null) {
                    instance = new ClientInfoManager();
                }
            }
        }
        return instance;
    }

    public String getInfo(String key) {

        // The lookup goes through SafeCollections.get on the concurrent cache, not through
        // infoMap.
        return SafeCollections.get(infoCache, key);
    }

    public interface ClientInfoListener {
        void onChange();
    }

    /**
     * A listener already in the list (by equals) is ignored; only new ones are added and logged.
     */
    public void registerChangeListener(ClientInfoListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            com.valdanor.core.log.Logger.i("ClientInfoManager", "registerChangeListener:" + listener);
        }
    }
}
