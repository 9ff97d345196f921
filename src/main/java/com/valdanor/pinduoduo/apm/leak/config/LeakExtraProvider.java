/*
 * Optional extension for leak reports: getExtraInfo returns a new empty map on each call, and
 * collectExtra ignores its input unless an implementer overrides them.
 */
package com.valdanor.pinduoduo.apm.leak.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface LeakExtraProvider {
    default Map<String, String> getExtraInfo() {
        return new HashMap<>();
    }

    default void collectExtra(Set<String> classNames, String leakKey) {

    }
}
