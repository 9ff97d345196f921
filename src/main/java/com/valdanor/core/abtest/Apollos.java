package com.valdanor.core.abtest;

import com.valdanor.core.ab.api.AbTestApi;

/**
 * Another name for the A/B facade: serves the provider's A/B API.
 */
public class Apollos {
    public static AbTestApi getInstance() {
        return AbTestManager.getAbTest();
    }
}
