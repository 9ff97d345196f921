/*
 * Contract for the config cache: it parses raw config bytes synchronously or with a callback,
 * answers key lookups with a default, and can be cleared or refreshed. It also exposes init and
 * update flags and the lock used for saving.
 */
package com.valdanor.pinduoduo.arch.config.provider;

import com.valdanor.pinduoduo.arch.config.newstartup.ConfigCallback;

import java.util.Map;

public interface ConfigProviderApi {
    void parseAsync(byte[] data, final ConfigCallback callback);

    String get(String key, String defValue);

    Map<String, String> parse(byte[] configBytes);

    boolean clear();

    boolean isInitDone();

    void markInitDone();

    void refresh();

    void setCacheUpdateStatus(boolean status);

    boolean getIsUpdatingDuringProcess();

    Object getSaveFlagLock();
}
