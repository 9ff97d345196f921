package com.valdanor.pinduoduo.startup;

/**
 * Startup switch provider held by ProviderHolder.
 */
public interface Provider {
    boolean isEnabled();
}
