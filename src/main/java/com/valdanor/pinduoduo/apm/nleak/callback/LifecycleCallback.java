/*
 * Receives the start-up config map from NLeakDetector; its name is only logged.
 */
package com.valdanor.pinduoduo.apm.nleak.callback;

import java.util.Map;

public interface LifecycleCallback {

    default String getName() {
        return "DefaultLifecycleCallback";
    }

    void appendConfig(Map<String, String> map);

}
