/*
 * Reads the startup AB switch once, defaulting to false, and serves the cached value afterwards.
 */
package com.melvetor.android.common.util;

import com.valdanor.pinduoduo.startup.StartupAbHelper;

public class SecureCmdSoUtils {
    private static Boolean cachedSwitch;

    public static boolean isSecureCmdSoEnabled() {
        // Null means the switch has not been read yet.
        if (cachedSwitch == null) {
            cachedSwitch = StartupAbHelper.getAb("ab_secure_cmd_so_6810", false);
        }
        return cachedSwitch;
    }
}
