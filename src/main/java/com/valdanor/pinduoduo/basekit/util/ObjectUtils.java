package com.valdanor.pinduoduo.basekit.util;

import java.util.Arrays;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isEqual(Object a, Object b) {
        return equals(a, b);
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static boolean isNull(Object o) {
        return o == null;
    }
}
