package com.valdanor.pinduoduo.aop_defensor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class SafeUtil {

    public static int arrayGet(int[] array, int index) {
        return SafeCollections.get(array, index);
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

    public static int hash(Object receiver) {
        return SafeCollections.hashCode(receiver);
    }

    public static int hashCodeOf(Object receiver) {
        return SafeCollections.hashCode(receiver);
    }

    public static boolean isEqual(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }

    public static <T> Iterator<T> iterator(Collection<? extends T> collection) {
        return SafeCollections.iterator(collection);
    }

    public static Object put(Map map, Object key, Object value) {
        return SafeCollections.put(map, key, value);
    }

    public static int size(Collection<?> collection) {
        return SafeCollections.size(collection);
    }

    public static boolean stringEquals(Object receiver, Object other) {
        return SafeCollections.equals(receiver, other);
    }
}
