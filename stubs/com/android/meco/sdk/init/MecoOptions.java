// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.sdk.init;

import com.android.meco.common.component.ConnectionFactory;
import com.android.meco.common.component.DeviceInfo;
import com.android.meco.common.storage.KeyValueStorage;

/**
 * Host objects the kernel may use; any of them may be null when the host has none.
 */
public class MecoOptions {
    private final ConnectionFactory connectionFactory;
    private final DeviceInfo deviceInfo;
    private final KeyValueStorage keyValueStorage;

    public MecoOptions(ConnectionFactory connectionFactory, DeviceInfo deviceInfo, KeyValueStorage keyValueStorage) {
        this.connectionFactory = connectionFactory;
        this.deviceInfo = deviceInfo;
        this.keyValueStorage = keyValueStorage;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public KeyValueStorage getKeyValueStorage() {
        return keyValueStorage;
    }
}
