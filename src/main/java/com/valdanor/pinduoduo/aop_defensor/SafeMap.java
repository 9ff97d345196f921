package com.valdanor.pinduoduo.aop_defensor;

import java.util.Map;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class SafeMap {

    public static <V> V get(Map<?, V> map, Object key) {
        return SafeCollections.get(map, key);
    }
}
