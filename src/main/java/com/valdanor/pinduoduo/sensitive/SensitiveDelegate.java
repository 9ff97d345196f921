package com.valdanor.pinduoduo.sensitive;

/**
 * Hands out the provider that names the class serving sensitive device data.
 */
public interface SensitiveDelegate {

    SensitiveProvider getProvider();
}
