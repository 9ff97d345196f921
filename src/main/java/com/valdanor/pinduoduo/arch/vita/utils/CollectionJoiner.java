/*
 * Joins strings with commas and returns the given fallback for a null or empty collection.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Collection;

public class CollectionJoiner {

    public static String join(Collection<String> collection, String emptyValue) {
        if (collection == null || collection.size() == 0) {
            return emptyValue;
        }
        StringBuilder builder = new StringBuilder();
        for (String item : collection) {
            builder.append(",");
            builder.append(item);
        }
        // Each item was preceded by a comma, so for [a, b] the builder holds ",a,b" and this skips
        // the leading separator to give "a,b".
        return builder.substring(SafeCollections.safeLength(","));
    }
}
