/*
 * Turns an internal load-source tag into one of the coarse labels network, disk, memory or local
 * by comparing it with fixed tag strings through SafeCollections.safeEquals.
 */
package com.valdanor.pinduoduo.glide.util;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class LoadSourceClassifier {
    public static String classifyLoadSource(String internalSource) {
        String loadSource = "illegality";
        if (SafeCollections.safeEquals("internet", (Object) internalSource)
                || SafeCollections.safeEquals("component", (Object) internalSource)) {
            loadSource = "network";
        } else if (SafeCollections.safeEquals("result", (Object) internalSource)
                || SafeCollections.safeEquals("source", (Object) internalSource)) {
            loadSource = "disk";
        } else if (SafeCollections.safeEquals("active", (Object) internalSource)
                || SafeCollections.safeEquals("extra_lru", (Object) internalSource)
                || SafeCollections.safeEquals("lru", (Object) internalSource)) {
            loadSource = "memory";
        } else if (SafeCollections.safeEquals("local", (Object) internalSource)) {
            loadSource = "local";
        } else if (!SafeCollections.safeEquals("illegality", (Object) internalSource)) {
            loadSource = "empty";
        }

        return loadSource;
    }
}
