// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.common.util;

public final class StringUtil {

    public static String valueOf(Object o) {
        return String.valueOf(o);
    }
}
