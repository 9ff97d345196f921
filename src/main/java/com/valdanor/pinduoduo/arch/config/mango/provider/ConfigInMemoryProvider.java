/*
 * Process-wide single instance of IConfigProvider that forwards every call, unchanged, to one
 * ConfigKvMap built when the instance is created. Callers reach it through get(). All reads,
 * replacements and cache-status calls then land on that same backing map, so any state lives there
 * and not here.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.ConfigKvMap;
import com.valdanor.pinduoduo.arch.config.mango.newstartup.OnConfigInitListener;

import java.util.Set;

public class ConfigInMemoryProvider implements IConfigProvider {
    /**
     * Volatile so that the unsynchronized first check in get() sees a fully constructed instance
     * published by another thread.
     */
    private static volatile ConfigInMemoryProvider INSTANCE;

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two racing threads from each building a provider.
     */
    public static ConfigInMemoryProvider get() {
        if (INSTANCE == null) {
            synchronized (ConfigInMemoryProvider.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConfigInMemoryProvider();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Concrete store that receives each forwarded call; it is fixed at construction and never
     * replaced.
     */
    private final IConfigProvider configProvider;

    private ConfigInMemoryProvider() {
        configProvider = new ConfigKvMap();
    }

    @Override
    public void init(byte[] localJsonData, boolean isEncrypted, OnConfigInitListener initListener) {
        configProvider.init(localJsonData, isEncrypted, initListener);
    }

    @Override
    public String get(String key, String defaultValue) {
        return configProvider.get(key, defaultValue);
    }

    @Override
    public Set<String> replace(byte[] payloadBytes) {
        return configProvider.replace(payloadBytes);
    }

    @Override
    public boolean clear() {
        return configProvider.clear();
    }

    @Override
    public boolean ableToSaveLocal() {
        return configProvider.ableToSaveLocal();
    }

    @Override
    public void configUpdated() {
        configProvider.configUpdated();
    }

    @Override
    public void checkMMKVConfigCompleteness() {
        configProvider.checkMMKVConfigCompleteness();
    }

    @Override
    public void setCacheUpdateStatus(boolean isUpdating) {
        configProvider.setCacheUpdateStatus(isUpdating);
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return configProvider.getIsUpdatingDuringProcess();
    }

    @Override
    public Object getSaveFlagLock() {
        return configProvider.getSaveFlagLock();
    }
}
