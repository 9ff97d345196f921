package com.valdanor.pinduoduo.secure;

import com.valdanor.pinduoduo.secure.base.SecureLog;
import com.valdanor.pinduoduo.secure.base.SecureStorage;

/**
 * Holds what the app lends the security module: storage, log and the service answering AB, config,
 * app state and native-library loading.
 */
public class SecureServiceManager {

    private static volatile Service service;

    public static void setStorage(SecureStorage.Provider provider) {
        SecureStorage.setProvider(provider);
    }

    public static void setLogger(SecureLog.Printer printer) {
        SecureLog.setPrinter(printer);
    }

    public static void setService(Service secureService) {
        service = secureService;
    }

    public static Service getService() {
        return service;
    }

    public interface Service {

        boolean getAbBoolean(String key, boolean value);

        String getConfiguration(String key, String value);

        boolean isForeground();

        /**
         * Loads the named native library: 0 loaded, 1 off or still fetching, 2 not the main
         * process, 99 loading failed.
         */
        int checkAndLoadSo(String tag);

        boolean isDebugSwitchOn(String key, String value);

        String getPid();

        boolean isDebugMode();

        boolean isTestEnv();
    }
}
