/*
 * Read-only set of CDN settings: switch keys, config version and id, lookup keys, and session and
 * request ids.
 */
package com.valdanor.basiccomponent.cdn.config;

/**
 * To encapsulate configs for CDN
 */
public interface CdnConfig {

    String getMonitorAbKey();

    String getMarmotAbKey();

    long getConfigVersion();

    int getConfigId();

    String getRecoveryStrategyKey();

    String getErrorCodesKey();

    String getSessionId();

    String getRequestId();
}
