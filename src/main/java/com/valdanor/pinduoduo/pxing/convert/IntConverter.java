/*
 * Converts loosely typed values into ints and int arrays, with defaults instead of exceptions
 * where input is bad.
 */
package com.valdanor.pinduoduo.pxing.convert;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

import java.util.Collection;

public class IntConverter {
    public static int parseIntOrDefault(Object obj, int def) {
        if (obj instanceof Integer) {
            // Integer inputs are unboxed directly and skip parsing.
            return NullUnboxGuard.unboxInteger((Integer) obj);
        }
        try {
            // Non-String objects fail the cast and null fails parseInt; both return def, as does
            // text like "1.5", while "12" gives 12.
            return Integer.parseInt((String) obj);
        } catch (Exception e) {
            return def;
        }
    }

    public static int[] toIntArray(Collection<Integer> list) {
        // Null and empty collections both give a zero-length array, never null.
        if (list == null || list.isEmpty()) {
            return new int[0];
        }

        int[] result = new int[list.size()];

        int index = 0;
        for (Integer value : list) {
            // Elements are written in the collection's iteration order.
            result[index] = NullUnboxGuard.unboxInteger(value);
            ++index;
        }
        return result;
    }
}
