/*
 * Lazily created singleton that implements ConfigStore by forwarding each call to
 * CvvManager.get(). Construction first calls CvvManager.reset(), so the first get() resets the
 * manager before any forwarded call runs.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.CvvManager;

public class ConfigStoreDelegate implements ConfigStore {
    /**
     * volatile so that the double-checked locking in get() publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ConfigStoreDelegate instance;

    private ConfigStoreDelegate() {
        initRealConfig();
    }

    /**
     * The outer null check avoids locking once the instance exists. The inner check inside the
     * lock stops two racing threads from both constructing it, and so from both resetting
     * CvvManager.
     */
    public static ConfigStoreDelegate get() {
        if (instance == null) {
            synchronized (ConfigStoreDelegate.class) {
                if (instance == null) {
                    instance = new ConfigStoreDelegate();
                }
            }
        }
        return instance;
    }

    private void initRealConfig() {
        CvvManager.reset();
    }

    @Override
    public void dispatchConfigVersion(String version) {
        CvvManager.get().saveCvv(version);
    }

    @Override
    public void updatePddConfig(String version, boolean isForceUpdate) {
        CvvManager.get().saveCvvState(version, isForceUpdate);
    }

    @Override
    public String getConfigCurVersion() {
        return CvvManager.get().getCurCv();
    }

    @Override
    public String getCVVIgnoreAppVersion() {
        return CvvManager.get().getCurCVV();
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return CvvManager.get().getIsUpdatingDuringProcess();
    }

    @Override
    public Object getSaveFlagLock() {
        return CvvManager.get().getSaveFlagLock();
    }

    @Override
    public String get(String key, String defaultValue) {
        return CvvManager.get().getCvv(key, defaultValue);
    }

    @Override
    public void clear() {
        CvvManager.get().isReady();
    }
}
