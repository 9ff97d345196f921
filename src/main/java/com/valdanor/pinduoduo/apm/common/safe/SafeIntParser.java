/*
 * Parses decimal int text without throwing: any failure, null input included, is logged at debug
 * level and yields the default, which the one-argument overload sets to 0.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

public class SafeIntParser {
    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int def) {
        int intValue = def;
        try {
            intValue = Integer.parseInt(s);
        } catch (Throwable e) {
            ApmLogger.debug("Papm.Safe", "parseInt input str is: " + s);
        }
        return intValue;
    }
}
