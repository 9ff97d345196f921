package com.valdanor.basiccomponent.pnet.loader;

import com.valdanor.core.log.Logger2;

/**
 * Whether the native pnet library is loaded; every PnetLogic call checks it first. The library is
 * loaded on the first check and the outcome kept.
 */
public class SoLoadState {
    private static final String LIB_NAME = "pnet";
    private static volatile Boolean loaded;

    public static boolean isLoaded() {
        if (loaded == null) {
            synchronized (SoLoadState.class) {
                if (loaded == null) {
                    try {
                        System.loadLibrary(LIB_NAME);
                        loaded = true;
                    } catch (Throwable e) {
                        Logger2.error("PnetSoLoadState", "load lib%s.so failed: %s", LIB_NAME, e.toString());
                        loaded = false;
                    }
                }
            }
        }
        return loaded;
    }
}
