/*
 * A lazily created singleton that keeps the phone type and device UUID as strings in the MMKV
 * store named pdd_config_basekit. The getters return an empty string when nothing has been saved.
 */
package com.valdanor.pinduoduo.basekit.config;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

@Deprecated
public class DeviceConfig {

    private final MmkvSharedPreferences store = MmkvFactory.open("pdd_config_basekit", true);
    private volatile static DeviceConfig instance;

    /**
     * Double-checked locking: the volatile field publishes the fully built instance to other
     * threads, and the second null check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static DeviceConfig getInstance() {
        if (instance == null) {
            synchronized (DeviceConfig.class) {
                if (instance == null) {
                    instance = new DeviceConfig();
                }
            }
        }
        return instance;
    }


    public MmkvSharedPreferences getStore() {
        return store;
    }

    private DeviceConfig() {

    }

    public String getPhoneType() {
        return getStore().getString("phoneType", "");
    }

    public void setPhoneType(String phoneType) {
        getStore().putString("phoneType", phoneType);
    }

    public String getDeviceUuid() {
        return getStore().getString("device_uuid", "");
    }

    public void setDeviceUuid(String deviceUuid) {
        getStore().putString("device_uuid", deviceUuid);
    }
}
