/*
 * Collects string pairs into an Android ArrayMap through chained put calls started from create;
 * build hands back that same map instance, not a copy.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.support.v4.util.ArrayMap;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;

public class ArrayMapBuilder {

    private final Map<String, String> values = new ArrayMap<>();

    private ArrayMapBuilder() {
    }

    public static ArrayMapBuilder create() {
        return new ArrayMapBuilder();
    }

    public ArrayMapBuilder put(String k, String v) {
        SafeCollections.put(values, k, v);
        return this;
    }

    /**
     * Later puts on this builder still show up in a map returned earlier.
     */
    public Map<String, String> build() {
        return values;
    }
}
