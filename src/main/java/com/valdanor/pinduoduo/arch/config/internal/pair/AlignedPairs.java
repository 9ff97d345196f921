/*
 * Java front for a native key-value store that is created from a version string. The constructor
 * gets a long token from nativeCreate, and put, get, remove and clear pass that token to their
 * native counterparts. Each call first checks the process-wide NativeHelper flag. An
 * UnsatisfiedLinkError is logged and turns that flag off, after which reads return null and writes
 * do nothing. Every public operation is synchronized on the instance.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.NativeHelper;
import com.valdanor.pinduoduo.arch.foundation.Loggers;

public final class AlignedPairs {
    private static final Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("RemoteConfig.AlignedPairs");

    static {
        // If the config library fails to load, the error is logged and the shared NativeHelper
        // flag is switched off. Every later call here, and in any class that reads that flag, then
        // skips native code instead of throwing.
        try {
            System.loadLibrary("config");
        } catch (Throwable t) {
            logger.w(t,"");
            NativeHelper.setUseful(false);
        }
    }

    /**
     * Handle from nativeCreate that is passed to every native call. It stays 0 if the native layer
     * was already disabled at construction or if creation failed.
     */
    private long token;

    public AlignedPairs(String version) {
        if (NativeHelper.useFul()) {
            try {
                this.token = nativeCreate(version);
            } catch (UnsatisfiedLinkError e) {
                logger.w(e, "");
                NativeHelper.setUseful(false);
            }
        }
    }

    public synchronized void put(String key, String val) {
        if (NativeHelper.useFul()) {
            try {
                put0(token, key, val);
            } catch (UnsatisfiedLinkError e) {
                logger.w(e, "");
                NativeHelper.setUseful(false);
            }
        }
    }

    /**
     * A null result can mean a missing key, a disabled native layer or a link failure, so callers
     * cannot tell these cases apart.
     */
    public synchronized String get(String key) {
        if (!NativeHelper.useFul()) {
            return null;
        }
        try {
            return get0(token, key);
        } catch (UnsatisfiedLinkError e) {
            logger.w(e, "");
            NativeHelper.setUseful(false);
        }
        return null;
    }

    public synchronized String remove(String key) {
        if (!NativeHelper.useFul()) {
            return null;
        }
        try {
            return remove0(token, key);
        } catch (UnsatisfiedLinkError e) {
            logger.w(e, "");
            NativeHelper.setUseful(false);
        }
        return null;
    }

    public synchronized void clear() {
        if (NativeHelper.useFul()) {
            try {
                clear0(token);
            } catch (UnsatisfiedLinkError e) {
                logger.w(e, "");
                NativeHelper.setUseful(false);
            }
        }
    }

    private static native long nativeCreate(String version);

    private static native void put0(long token, String key, String val);

    private static native String get0(long token, String key);

    private static native String remove0(long token, String key);

    private static native void clear0(long token);

    static native int getPageSize();
}
