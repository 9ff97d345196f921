package com.valdanor.basiccomponent.titan.customheader;

import com.valdanor.core.log.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry of custom header handlers by header key.
 */
public class CustomHeaderHandler {
    private static final String TAG = "Titan.CustomHeaderHandler";
    private static final AtomicInteger nextId = new AtomicInteger(0);
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, TitanCustomHeaderHandler>> handlers = new ConcurrentHashMap<>();

    /**
     * Returns the id to unregister with, or -1 for a null key or handler.
     */
    public static int registerHandler(String key, TitanCustomHeaderHandler handler) {
        if (key == null || handler == null) {
            Logger2.e(TAG, "registerHandler key:%s handler:%s invalid", key, handler);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> forKey = handlers.get(key);
        if (forKey == null) {
            handlers.putIfAbsent(key, new ConcurrentHashMap<Integer, TitanCustomHeaderHandler>());
            forKey = handlers.get(key);
        }
        int id = nextId.incrementAndGet();
        forKey.put(id, handler);
        return id;
    }

    public static void unregisterHandler(String key, int handlerId) {
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> forKey = key != null ? handlers.get(key) : null;
        if (forKey != null) {
            forKey.remove(handlerId);
        }
    }

    /**
     * Hands the value of key in headers to the handlers of key. Returns whether any handler got it.
     */
    public static boolean handle(String key, Map<String, String> headers) {
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> forKey = key != null ? handlers.get(key) : null;
        if (forKey == null || forKey.isEmpty() || headers == null) {
            Logger2.w(TAG, "no handler for key:%s", key);
            return false;
        }
        String value = headers.get(key);
        for (TitanCustomHeaderHandler handler : forKey.values()) {
            handler.handleCustomHeader(key, value);
        }
        return true;
    }
}
