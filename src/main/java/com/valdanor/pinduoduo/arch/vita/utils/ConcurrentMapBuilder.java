/*
 * Builds a string-keyed ConcurrentHashMap from one of three starting points (a single key and
 * value, a Pair, or an existing map) and grows it through chained put, putPair and putAll; build
 * returns the live map itself. Filtering differs by entry point: of drops an empty key or a null
 * value, put and putPair drop a null key or value, while fromPair and the putAll paths apply no
 * checks of their own.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentMapBuilder<V> {
    /**
     * ConcurrentHashMap rejects null keys and values, which is what the null checks in the put
     * methods keep out.
     */
    private final Map<String, V> map = new ConcurrentHashMap<>();

    private ConcurrentMapBuilder(String first, V second) {
        if (!TextUtils.isEmpty(first) && second != null) {
            SafeCollections.put(map, first, second);
        }
    }

    public static <V> ConcurrentMapBuilder<V> fromPair(Pair<String, V> pair) {
        // Passing null, null makes the constructor skip insertion, giving an empty builder that
        // fromPair and fromMap then fill.
        ConcurrentMapBuilder<V> builder = new ConcurrentMapBuilder<>(null, null);
        if (pair != null) {
            SafeCollections.put(builder.map, pair.first, pair.second);
        }
        return builder;
    }

    public static <V> ConcurrentMapBuilder<V> of(String first, V second) {
        return new ConcurrentMapBuilder<>(first, second);
    }

    public static <V> ConcurrentMapBuilder<V> fromMap(Map<String, V> map) {
        ConcurrentMapBuilder<V> builder = new ConcurrentMapBuilder<>(null, null);
        if (map != null) {
            builder.map.putAll(map);
        }
        return builder;
    }

    public ConcurrentMapBuilder<V> putPair(Pair<String, V> pair) {
        if (pair == null || pair.first == null || pair.second == null) {
            return this;
        }
        SafeCollections.put(map, pair.first, pair.second);
        return this;
    }

    public ConcurrentMapBuilder<V> put(String key, V value) {
        if (key == null || value == null) {
            return this;
        }
        SafeCollections.put(map, key, value);
        return this;
    }

    public ConcurrentMapBuilder<V> putAll(Map<String, V> map) {
        if (map != null) {
            this.map.putAll(map);
        }
        return this;
    }

    public Map<String, V> build() {
        return map;
    }
}
