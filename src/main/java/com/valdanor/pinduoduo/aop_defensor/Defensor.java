package com.valdanor.pinduoduo.aop_defensor;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class Defensor {

    public static boolean exists(File file) {
        return SafeCollections.exists(file);
    }

    public static <V> V get(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static <T> Iterator<T> iterator(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }

    public static Object put(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }
}
