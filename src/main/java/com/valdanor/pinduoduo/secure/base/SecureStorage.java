package com.valdanor.pinduoduo.secure.base;

/**
 * Key-value storage of the security module; the app supplies it through
 * SecureServiceManager.setStorage.
 */
public class SecureStorage {

    private static volatile Provider provider;

    public static void setProvider(Provider storageProvider) {
        provider = storageProvider;
    }

    public static String getString(String key, String defaultValue) {
        Provider p = provider;
        return p == null ? defaultValue : p.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        Provider p = provider;
        if (p != null) {
            p.putString(key, value);
        }
    }

    public interface Provider {

        String getString(String key, String value);

        void putString(String key, String value);

        void remove(String key);
    }
}
