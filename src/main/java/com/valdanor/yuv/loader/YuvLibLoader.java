package com.valdanor.yuv.loader;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;

/**
 * Loads the native yuv library once; false while it can't be loaded (a later call tries again).
 */
public class YuvLibLoader {
    private static volatile boolean loaded = false;

    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }
        try {
            SoLoaderUtil.loadSo("yuv");
            loaded = true;
        } catch (Throwable e) {
            Logger2.warn("YuvLibLoader", "load yuv failed: " + e);
        }
        return loaded;
    }
}
