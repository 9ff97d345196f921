package com.valdanor.basiccomponent.cdn.config;

/**
 * Class to provide a CdnConfig Object
 */
public interface CdnConfigProvider {
    /**
     * Implementations are created reflectively, so they need a no-arg constructor.
     */
    CdnConfig getCdnConfig();
}
