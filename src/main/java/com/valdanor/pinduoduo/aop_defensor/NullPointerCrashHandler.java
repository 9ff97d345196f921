package com.valdanor.pinduoduo.aop_defensor;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class NullPointerCrashHandler {

    public static boolean equals(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }

    public static boolean exists(File file) {
        return SafeCollections.exists(file);
    }

    public static <V> V get(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }

    public static <T> T get(List<T> list, int index) {
        return SafeCollections.get(list, index);
    }

    public static String getMessage(Throwable t) {
        return SafeCollections.getMessage(t);
    }

    public static int length(CharSequence s) {
        return SafeCollections.length(s);
    }

    public static Object put(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static int size(Collection<?> collection) {
        return SafeCollections.size(collection);
    }
}
