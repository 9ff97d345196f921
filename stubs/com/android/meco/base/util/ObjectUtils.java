// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.util;

public final class ObjectUtils {

    public static String toLogString(Object o) {
        return String.valueOf(o);
    }
}
