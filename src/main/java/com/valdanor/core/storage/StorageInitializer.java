package com.valdanor.core.storage;

public class StorageInitializer {
    public static void setProviderClass(Class<? extends StorageFactory> clazz) {
        StorageManager.getInstance().setProviderClass(clazz);
    }
}
