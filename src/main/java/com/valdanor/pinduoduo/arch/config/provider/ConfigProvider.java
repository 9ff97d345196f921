/*
 * Process-wide singleton that forwards every ConfigProviderApi call unchanged to one
 * MmkvConfigCache, created on first access. get() uses double-checked locking on the volatile
 * instance field, so threads racing on the first call end up with the same instance and the same
 * cache. ConfigManagerImpl reaches the cache through this class for lookups, refresh, clear and
 * the save lock.
 */
package com.valdanor.pinduoduo.arch.config.provider;

import com.valdanor.pinduoduo.arch.config.newstartup.ConfigCallback;
import com.valdanor.pinduoduo.arch.config.newstartup.MmkvConfigCache;

import java.util.Map;

/**
 * 单例，所有方法委托给 {@link MmkvConfigCache}
 */
public class ConfigProvider implements ConfigProviderApi {
    private static volatile ConfigProvider instance;

    private final ConfigProviderApi delegate;

    public static ConfigProvider get() {
        // The first check avoids taking the lock once the instance exists. The second check,
        // inside the lock, stops a second thread that was waiting from creating another instance.
        if (instance == null) {
            synchronized (ConfigProvider.class) {
                if (instance == null) {
                    instance = new ConfigProvider();
                }
            }
        }
        return instance;
    }

    private ConfigProvider() {
        // The only place the backend is chosen. The field is final, so it stays the same for the
        // singleton's lifetime.
        delegate = new MmkvConfigCache();
    }

    @Override
    public void parseAsync(byte[] data, final ConfigCallback callback) {
        delegate.parseAsync(data, callback);
    }

    @Override
    public String get(String key, String defValue) {
        return delegate.get(key, defValue);
    }

    @Override
    public Map<String, String> parse(byte[] configBytes) {
        return delegate.parse(configBytes);
    }

    @Override
    public boolean clear() {
        return delegate.clear();
    }

    @Override
    public boolean isInitDone() {
        return delegate.isInitDone();
    }

    @Override
    public void markInitDone() {
        delegate.markInitDone();
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public void setCacheUpdateStatus(boolean status) {
        delegate.setCacheUpdateStatus(status);
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return delegate.getIsUpdatingDuringProcess();
    }

    @Override
    public Object getSaveFlagLock() {
        return delegate.getSaveFlagLock();
    }
}
