package com.valdanor.basiccomponent.cdn.config;

/**
 * Registry for cdn module
 */
public class CdnImplRegistry {
    /**
     * Read only until a provider is cached; changes after that are ignored.
     */
    public static Class<? extends CdnConfigProvider> implClass;
}
