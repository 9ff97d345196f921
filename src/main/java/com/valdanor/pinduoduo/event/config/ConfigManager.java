/*
 * Lazily loads and caches configuration for the event reporting code: one config per domain, kept
 * in a map, and a single general config. Each is fetched once from EventDelegateFacade, and a
 * default-constructed object takes its place when the delegate returns null. Both getters are
 * synchronized on the singleton, so concurrent first calls fetch only once. After that the cached
 * object is returned and is never refreshed.
 */
package com.valdanor.pinduoduo.event.config;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.util.HashMap;

public class ConfigManager {

    private final HashMap<String, EventDomainConfig> domainConfigs = new HashMap<>(5);

    private EventGeneralConfig generalConfig;

    private ConfigManager() {

    }

    /**
     * The holder class delays construction until the first call, and JVM class initialization
     * makes that construction thread-safe.
     */
    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized EventDomainConfig getDomainConfig(String domain) {
        EventDomainConfig domainConfig = SafeCollections.get(domainConfigs, domain);
        if (domainConfig != null) {
            return domainConfig;
        }
        domainConfig = EventDelegateFacade.getDomainConfig(domain);
        if (domainConfig == null) {
            EventLogger.log("Event.ConfigManager", "use default domain config for %s", domain);
            domainConfig = new EventDomainConfig();
        }
        EventLogger.log("Event.ConfigManager", "getDomainConfig %s %s", domain, domainConfig);
        SafeCollections.put(domainConfigs, domain, domainConfig);
        return domainConfig;
    }

    public synchronized EventGeneralConfig getGeneralConfig() {
        if (generalConfig != null) {
            return generalConfig;
        }
        generalConfig = EventDelegateFacade.getGeneralConfig();
        if (generalConfig == null) {
            EventLogger.log("Event.ConfigManager", "use default general config");
            generalConfig = new EventGeneralConfig();
        }
        EventLogger.log("Event.ConfigManager", "getGeneralConfig " + generalConfig);
        return generalConfig;
    }

    private static class InstanceHolder {
        private static final ConfigManager instance = new ConfigManager();
    }
}
