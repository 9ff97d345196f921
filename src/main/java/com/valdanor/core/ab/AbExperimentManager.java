package com.valdanor.core.ab;

import com.valdanor.core.ab.api.AbTestApi;

/**
 * Another name for the A/B facade: serves the provider's A/B API.
 */
public class AbExperimentManager {
    public static AbTestApi getInstance() {
        return com.valdanor.core.abtest.AbTestManager.getAbTest();
    }
}
