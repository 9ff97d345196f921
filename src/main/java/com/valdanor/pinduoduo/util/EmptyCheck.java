/*
 * Null-safe emptiness checks: each overload treats null the same as a collection, array, map or
 * text with no elements, so callers need one call instead of a null test plus a size test.
 */
package com.valdanor.pinduoduo.util;

import java.util.Collection;
import java.util.Map;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class EmptyCheck {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <V> boolean isEmpty(V[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || SafeCollections.length(cs) == 0;
    }
}
