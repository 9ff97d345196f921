package com.valdanor.pinduoduo.basekit.identity;

import com.valdanor.pinduoduo.basekit.config.DeviceConfig;

/**
 * The device's install id, which UuidMigrationTask stores in DeviceConfig.
 */
public class PddIdManager {
    private static final PddIdManager INSTANCE = new PddIdManager();

    public static PddIdManager getInstance() {
        return INSTANCE;
    }

    /** "" until the id has been stored. */
    public String getUid() {
        return DeviceConfig.getInstance().getDeviceUuid();
    }
}
