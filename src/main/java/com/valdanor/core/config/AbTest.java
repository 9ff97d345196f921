package com.valdanor.core.config;

import com.valdanor.core.ab.api.AbTestApi;
import com.valdanor.core.abtest.AbTestManager;

/**
 * Another name for the A/B facade: serves the provider's A/B API.
 */
public class AbTest {
    public static AbTestApi instance() {
        return AbTestManager.getAbTest();
    }
}
