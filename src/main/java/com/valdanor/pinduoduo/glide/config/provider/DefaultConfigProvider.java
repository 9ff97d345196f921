package com.valdanor.pinduoduo.glide.config.provider;

/**
 * The app's glide config keys, read through ConfigServiceProxy.
 */
public class DefaultConfigProvider implements ConfigProvider {

    private static final Keys KEYS = new Keys(
            "image.domain_config",
            "image.startup_config",
            "image.optimize_params",
            "image.quality_increase_config");

    @Override
    public Keys getKeys() {
        return KEYS;
    }
}
