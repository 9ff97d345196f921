/*
 * Holds build-wide switches. The debug flag is read once from AppBuildConfig.debugMode when the
 * class loads, then copied into the LogUtils and TimeStamp debug flags; local-time use follows the
 * debug flag, and the test-server answer comes from AppEnv.
 */
package com.valdanor.pinduoduo.basekit.common;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.pinduoduo.basekit.log.LogUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.env.AppEnv;

import java.util.HashMap;
import java.util.Map;

public class NewAppConfig {
    private static final boolean debug = loadDebugMode();
    public static boolean overrideEnabled = false;
    private static boolean testMode = false;
    public static boolean sdkInitialized = false;

    static {
        // Static initializers run top to bottom, so debug is already set when this runs; declaring
        // it below this block would make debuggable() return false here.
        LogUtils.isDebug = debuggable();
        TimeStamp.isDebug = debuggable();
    }

    private static Map<String, Object> configCache = new HashMap<>();


    public static boolean debuggable() {
        return debug;
    }

    private static boolean loadDebugMode() {
        return AppBuildConfig.debugMode;
    }

    /**
     * Debuggable builds count time by the device clock, so that a changed clock can be tested.
     */
    public static boolean useLocalTime() {
        return debuggable();
    }

    public static boolean isTestServer() {
        return AppEnv.isTestServer();
    }

}
