/*
 * A process-wide switch that starts true; native wrappers check it before each call and clear it
 * on a load or link failure.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

public class NativeHelper {
    private static boolean useful = true;

    public static void setUseful(boolean useful) {
        NativeHelper.useful = useful;
    }

    public static boolean useFul() {
        return useful;
    }
}
