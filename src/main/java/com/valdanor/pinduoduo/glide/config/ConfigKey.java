/*
 * Supplies the primary, secondary, tertiary and quaternary key names from a ConfigProvider. The
 * provider class comes from ImplRegistry.configClass; it is instantiated by reflection on first
 * use and cached in a lazily created singleton. Each static getter goes through getConfigImpl and
 * then reads getKeys().
 */
package com.valdanor.pinduoduo.glide.config;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.glide.business.ImplRegistry;
import com.valdanor.pinduoduo.glide.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.glide.config.provider.DefaultConfigProvider;

/**
 * 配置 key 的读取入口，实现类由 ImplRegistry 提供，缺省时使用默认实现
 */
public class ConfigKey {
    private static volatile ConfigKey instance;
    private ConfigProvider configImpl;

    private ConfigKey() {
    }

    static ConfigKey getInstance() {
        if (instance == null) {
            synchronized (ConfigKey.class) {
                if (instance == null) {
                    instance = new ConfigKey();
                }
            }
        }
        return instance;
    }

    /**
     * While no provider is cached, creation is retried on every call and a new
     * DefaultConfigProvider is returned each time, so a configClass set later is still picked up.
     */
    private static ConfigProvider getConfigImpl() {
        ConfigProvider tempImpl = getInstance().configImpl;
        if (tempImpl == null) {
            tempImpl = createConfigImpl();
            getInstance().configImpl = tempImpl;
        }
        return tempImpl != null ? tempImpl : new DefaultConfigProvider();
    }

    private static ConfigProvider createConfigImpl() {
        Class<?> implCls = ImplRegistry.configClass;
        ConfigProvider configImpl = null;
        if (implCls != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is logged
                // and returns null, which leads to the default provider.
                configImpl = (ConfigProvider) implCls.newInstance();
            } catch (Exception e) {
                Logger2.error("Image.ConfigKey", "implCls: %s, newInstance occur e: %s", implCls.toString(), e.toString());
            }
        }
        return configImpl;
    }

    public static String getPrimaryKey() {
        return getConfigImpl().getKeys().getPrimaryKey();
    }

    public static String getSecondaryKey() {
        return getConfigImpl().getKeys().getSecondaryKey();
    }

    public static String getTertiaryKey() {
        return getConfigImpl().getKeys().getTertiaryKey();
    }

    public static String getQuaternaryKey() {
        return getConfigImpl().getKeys().getQuaternaryKey();
    }
}
