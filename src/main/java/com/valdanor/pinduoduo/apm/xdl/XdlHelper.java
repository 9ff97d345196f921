package com.valdanor.pinduoduo.apm.xdl;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

/**
 * Loads the xDL native library that the dumpers and native hooks resolve symbols with. The result
 * of the first attempt is kept.
 */
public class XdlHelper {
    private static Boolean loaded;

    public static synchronized boolean init() {
        if (loaded == null) {
            try {
                System.loadLibrary("xdl");
                loaded = true;
            } catch (Throwable e) {
                ApmLogger.warn("Papm.XdlHelper", "load xdl failed.", e);
                loaded = false;
            }
        }
        return loaded;
    }
}
