package com.valdanor.pinduoduo.basekit.util;

/**
 * The current time in milliseconds, corrected by the server time last synced (syncSvrTimeStamp)
 * so that it does not depend on the device clock.
 */
public class TimeStamp {
    public static boolean isDebug;

    private static volatile long serverOffset;

    /** Records the server's current time. */
    public static void syncSvrTimeStamp(long serverTime) {
        serverOffset = serverTime - System.currentTimeMillis();
    }

    public static long getRealLocalTimeV2() {
        return System.currentTimeMillis() + serverOffset;
    }

    public static Long getRealLocalTime() {
        return getRealLocalTimeV2();
    }

    /** The device clock, without the server correction. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
