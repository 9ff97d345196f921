package com.valdanor.pinduoduo.aop_defensor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class SafeAccess {

    public static <V> V get(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static <T> Iterator<T> iterator(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }

    public static Object put(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static int size(Map<?, ?> map) {
        return SafeCollections.size(map);
    }

    public static boolean stringEquals(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }
}
