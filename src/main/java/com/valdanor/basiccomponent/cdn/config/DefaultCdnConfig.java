/*
 * Built-in settings used when no provider class is registered or it cannot be constructed; every
 * getter returns a fixed value, and the object serves as its own provider.
 */
package com.valdanor.basiccomponent.cdn.config;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class DefaultCdnConfig implements CdnConfig, CdnConfigProvider {
    /**
     * Generated once when the class loads, so every instance and both the session and request ids
     * share one value for the life of the process.
     */
    private static final String SESSION_UUID = UUID.randomUUID().toString();

    @Override
    public String getSessionId() {
        return SESSION_UUID;
    }

    @Override
    public String getRequestId() {
        return SESSION_UUID;
    }

    @Override
    public String getMonitorAbKey() {
        return "ab_cdn_open_monitor";
    }

    @Override
    public String getMarmotAbKey() {
        return "ab_cdn_open_marmot";
    }

    @Override
    public long getConfigVersion() {
        return 70150L;
    }

    @Override
    public int getConfigId() {
        return 30380;
    }

    @Override
    public String getRecoveryStrategyKey() {
        return "cdn.recovery_strategy";
    }

    @Override
    public String getErrorCodesKey() {
        return "cdn.error_codes_v3";
    }

    @Override
    public CdnConfig getCdnConfig() {
        return this;
    }
}
