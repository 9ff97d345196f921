// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.utils;

public final class LogUtils {

    public static String toLogString(Object o) {
        return String.valueOf(o);
    }
}
