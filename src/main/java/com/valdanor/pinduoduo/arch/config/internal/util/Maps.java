/*
 * Builds a string-keyed map through chained calls on a ConcurrentHashMap, skipping entries whose
 * key or value is null before they reach the map. map() hands out that same backing map rather
 * than a copy.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Maps<V> {

    private Map<String, V> map = new ConcurrentHashMap<>();

    /**
     * Private so instances come only from the create factories; an empty or null key, or a null
     * value, leaves the map empty, e.g. create("", 1) yields an empty map.
     */
    private Maps(String key, V v) {
        if (!TextUtils.isEmpty(key) && v != null) {
            SafeCollections.put(map, key, v);
        }
    }

    public static <V> Maps<V> create(Pair<String, V> pair) {
        Maps<V> maps = new Maps<>(null, null);
        if (pair != null) {
            SafeCollections.put(maps.map, pair.first, pair.second);
        }
        return maps;
    }

    public static <V> Maps<V> create(String key, V v) {
        return new Maps<>(key, v);
    }

    /**
     * Copies the entries of the given map in one call; the source map itself is not kept.
     */
    public static <V> Maps<V> create(Map<String, V> map) {
        Maps<V> maps = new Maps<>(null, null);
        if (map != null) {
            maps.map.putAll(map);
        }
        return maps;
    }

    public Maps<V> put(Pair<String, V> pair) {
        if (pair != null && pair.first != null && pair.second != null) {
            SafeCollections.put(map, pair.first, pair.second);
        }
        return this;
    }

    /**
     * Unlike the constructor, an empty key is accepted here; only a null key or value is skipped.
     */
    public Maps<V> put(String key, V v) {
        if (key != null && v != null) {
            SafeCollections.put(map, key, v);
        }
        return this;
    }

    public Maps<V> putAll(Map<String, V> map) {
        if (map != null) {
            this.map.putAll(map);
        }
        return this;
    }

    /**
     * Changes made through the returned map show up in this builder, and the reverse.
     */
    public Map<String, V> map() {
        return map;
    }
}
