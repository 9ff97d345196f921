// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.util;

import java.util.Arrays;

public final class ArrayUtils {

    /**
     * Readable text of an array of any component type; "null" for null.
     */
    public static String describe(Object array) {
        if (array == null || !array.getClass().isArray()) {
            return String.valueOf(array);
        }
        return Arrays.deepToString(new Object[]{array}).replaceFirst("^\\[(.*)\\]$", "$1");
    }
}
