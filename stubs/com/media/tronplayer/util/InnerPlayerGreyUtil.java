package com.media.tronplayer.util;

import com.valdanor.core.abtest.AbTestManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the media player's AB helper, which no registry serves: answers from the app's AB
 * tests, keeping the first answer for each key for the process.
 */
public class InnerPlayerGreyUtil {
    private static final Map<String, Boolean> memCache = new ConcurrentHashMap<>();

    public static boolean isABWithMemCache(String key, boolean defaultValue) {
        Boolean cached = memCache.get(key);
        if (cached == null) {
            cached = AbTestManager.getAbTest().isFlowControl(key, defaultValue);
            memCache.put(key, cached);
        }
        return cached;
    }
}
