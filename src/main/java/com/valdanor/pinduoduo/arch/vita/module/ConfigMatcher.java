/*
 * Declares checks that tell whether a key and value, optionally with a version, match.
 */
package com.valdanor.pinduoduo.arch.vita.module;

public interface ConfigMatcher {
    boolean matchesPair(String key1, String value1);

    boolean matchesTriple(String key1, String value1, String version);
}
