package com.valdanor.pinduoduo.basekit.util;

public class v {
    /** TimeStamp.getRealLocalTime. */
    public static Long b() {
        return TimeStamp.getRealLocalTime();
    }
}
