package com.valdanor.pinduoduo.secure;

import com.valdanor.pinduoduo.secure.base.SecureLog;

/**
 * Brings the security module's native library in through the app's service (loaded now when it is
 * on the device, else fetched and loaded later), so that SecureNative's calls are bound.
 */
public class SecurePatch {
    static final String LIB_NAME = "pdd_secure";

    private static volatile int loadResult = -1;

    public static void apply() {
        SecureServiceManager.Service service = SecureServiceManager.getService();
        if (service == null) {
            SecureLog.error("SecurePatch", "apply before setService");
            return;
        }
        if (loadResult != 0) {
            loadResult = service.checkAndLoadSo(LIB_NAME);
        }
    }
}
