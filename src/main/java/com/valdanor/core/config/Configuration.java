package com.valdanor.core.config;

/**
 * Another name for the config facade.
 */
public class Configuration {
    public static ConfigServiceProxy getInstance() {
        return ConfigServiceProxy.getInstance();
    }
}
