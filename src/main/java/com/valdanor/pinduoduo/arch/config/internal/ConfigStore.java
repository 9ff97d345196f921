/*
 * Contract for saving and reading the config version (cvv) and its update state, with a lock for
 * the save flag and keyed lookups with a default.
 */
package com.valdanor.pinduoduo.arch.config.internal;

public interface ConfigStore {
    void dispatchConfigVersion(String newCvv);

    void updatePddConfig(String newCvv, boolean isForceUpdate);

    String getConfigCurVersion();

    /**
     * 获取存储的 Cvv，忽略 app 版本
     */
    String getCVVIgnoreAppVersion();

    /**
     * 当前进程内配置是否正在更新。
     */
    boolean getIsUpdatingDuringProcess();

    Object getSaveFlagLock();

    String get(String key, String defaultValue);

    public void clear();
}
