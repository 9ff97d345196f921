package com.valdanor.pinduoduo.patch;

/**
 * Points the upgrade requests at the test hosts when set.
 */
public class DebugConfig {
    public static boolean isDebug = false;
}
