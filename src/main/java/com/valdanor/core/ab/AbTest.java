package com.valdanor.core.ab;

import com.valdanor.core.ab.api.AbTestApi;
import com.valdanor.core.abtest.AbTestManager;

/**
 * Another name for the A/B facade: serves the provider's A/B API.
 */
public class AbTest {
    public static AbTestApi getInstance() {
        return AbTestManager.getAbTest();
    }

    public static boolean isOn(String key, boolean defaultValue) {
        return AbTestManager.getAbTest().isFlowControl(key, defaultValue);
    }
}
