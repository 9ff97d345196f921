/*
 * Maps a domain name to the CdnUrlFilter used to probe it, behind one shared instance built by the
 * holder class. register ignores a null domain or filter. Registering the same domain again
 * replaces the earlier filter, since it is a plain map put. get returns null for a null or
 * unregistered domain.
 */
package com.valdanor.basiccomponent.cdn.manager2;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class DetectorRegistry {
    private static DetectorRegistry instance;

    private final Map<String, CdnUrlFilter> detectors = new HashMap<>();

    public static DetectorRegistry getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    private DetectorRegistry() {}

    public void register(String domain, CdnUrlFilter filter) {
        if (domain == null || filter == null) {
            return;
        }
        SafeCollections.put(detectors, domain, filter);
    }

    public CdnUrlFilter get(String domain) {
        if (domain == null) {
            return null;
        }
        return SafeCollections.get(detectors, domain);
    }

    public static class InstanceHolder {
        public static DetectorRegistry instance = new DetectorRegistry();
    }
}
