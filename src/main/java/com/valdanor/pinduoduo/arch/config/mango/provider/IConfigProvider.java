/*
 * Contract for a config store: init loads local bytes, get does keyed reads with a fallback, and
 * replace applies a payload and returns a key set. The rest handle clearing and save and update
 * status.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.OnConfigInitListener;

import java.util.Set;

public interface IConfigProvider {
    void init(byte[] localJsonData, boolean isEncrypted, OnConfigInitListener initListener);
    String get(String key, String defaultValue);
    Set<String> replace(byte[] payloadBytes);
    boolean clear();

    boolean ableToSaveLocal();
    void configUpdated();
    void checkMMKVConfigCompleteness();
    void setCacheUpdateStatus(boolean isUpdating);
    boolean getIsUpdatingDuringProcess();
    Object getSaveFlagLock();
}
