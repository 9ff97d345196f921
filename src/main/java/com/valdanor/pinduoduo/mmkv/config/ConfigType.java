package com.valdanor.pinduoduo.mmkv.config;

/**
 * The business that owns an MMKV module; its id prefixes namespaced module names.
 */
public enum ConfigType {
    HX("HX"),
    Startup("Startup"),
    BS("BS"),
    Web("Web"),
    Network("Network"),
    Image("Image");

    private final String businessId;

    ConfigType(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }
}
