/*
 * Base wrapper over a native string map that is sized by an initial and a maximum capacity given
 * at creation. Its operations are get, bulk replace with excluded keys, clear, an updated check
 * and a full snapshot. Every method first checks the shared NativeHelper flag and turns it off on
 * an UnsatisfiedLinkError, falling back to null, false, nothing or an empty map. The long token
 * from nativeCreate ties each call to one native instance. Subclasses build typed caching on top
 * of these methods.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.NativeHelper;
import com.valdanor.pinduoduo.arch.foundation.Loggers;

import java.util.Collections;
import java.util.Map;

 class ArbitraryPairs {
    private static final String TAG = "Pdd.ArbitraryPairs";
    /**
     * 512 << 10 = 524288; this is the maxSize that the one-argument constructor passes to
     * nativeCreate.
     */
    private static final int DEFAULT_MAX_SIZE = 512 << 10;
    /**
     * 4 << 10 = 4096. It is package-visible so that GeneralArbitraryPairs can use the same initial
     * size.
     */
    static final int DEFAULT_INITIAL_SIZE = 4 << 10;

    private static final Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("RemoteConfig.ArbitraryPairs");
    static {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("config");
        } catch (Throwable t) {
            logger.e(TAG, "load so:%s", t);
            NativeHelper.setUseful(false);
        }
    }

    private long token;

    protected ArbitraryPairs(String version) {
        this(version, DEFAULT_INITIAL_SIZE, DEFAULT_MAX_SIZE);
    }

    /**
     * If the native layer is off, token keeps its default of 0 and no native object exists for
     * this instance.
     */
    protected ArbitraryPairs(String version, int initialSize, int maxSize) {
        if (NativeHelper.useFul()) {
            try {
                token = nativeCreate(version, initialSize, maxSize);
            } catch (UnsatisfiedLinkError e) {
                logger.w(TAG, "nativeCreate:%s", e);
                NativeHelper.setUseful(false);
            }
        }
    }

    protected synchronized String get(String key) {
        if (!NativeHelper.useFul()) {
            return null;
        }
        try {
            return get0(token, key);
        } catch (UnsatisfiedLinkError  e) {
            logger.w(TAG, "get0:%s", e);
            NativeHelper.setUseful(false);
            return null;
        }
    }

    /**
     * The whole map and the exclusion list go to native code in one call, so the Java side never
     * sees a partial update.
     */
    protected synchronized void replace(Map<String, String> map, String[] excludeKeys) {
        if (NativeHelper.useFul()) {
            try {
                replace0(token, map, excludeKeys);
            } catch (UnsatisfiedLinkError e) {
                logger.w(TAG, "replace0:%s", e);
                NativeHelper.setUseful(false);
            }
        }
    }

    protected synchronized void clear() {
        if (NativeHelper.useFul()) {
            try {
                clear0(token);
            } catch (UnsatisfiedLinkError e) {
                logger.w(TAG, "clear0:%s", e);
                NativeHelper.setUseful(false);
            }
        }
    }

    /**
     * This returns false when the native layer is off or linking fails. GeneralArbitraryPairs.get
     * treats true as a signal to drop its parsed-value cache.
     */
    protected boolean updated() {
        if (!NativeHelper.useFul()) {
            return false;
        }
        try {
            return updated0(token);
        } catch (UnsatisfiedLinkError e) {
            logger.w(TAG, "updated0:%s", e);
            NativeHelper.setUseful(false);
        }
        return false;
    }

    /**
     * Never returns null. A disabled layer, a link error or a null native result all yield an
     * empty map.
     */
    protected synchronized Map<String, String> getAll() {
        Map<String, String> all = null;
        if (NativeHelper.useFul()) {
            try{
                all = getAll0(token);
            } catch (UnsatisfiedLinkError e) {
                logger.w(TAG, "getAll0:%s", e);
                NativeHelper.setUseful(false);
            }
        }

        return all == null ? Collections.<String, String>emptyMap() : all;
    }

    private static native long nativeCreate(String version, int initialSize, int maxSize);

    private static native void replace0(long token, Map<String, String> map, String[] excludeKeys);

    private static native String get0(long token, String key);

    private static native void clear0(long token);

    private static native boolean updated0(long token);

    private static native Map<String, String> getAll0(long token);
}
