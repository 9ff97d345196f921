package com.valdanor.pinduoduo.aop_defensor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class e {

    public static boolean a(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }

    public static <V> V a(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static Object a(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static <T> Iterator<T> b(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }
}
