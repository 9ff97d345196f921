/*
 * Exposes RemoteConfig as the app's ConfigService. Content-change listeners are wrapped in a fresh
 * ContentListenerAdapter on each register or unregister call. Version and stat listeners are
 * wrapped once, and the wrapper is kept in a concurrent map keyed by the caller's listener. That
 * lets a repeated registration return early and lets removal give RemoteConfig the exact object it
 * was given. Value reads and the process-update check go straight to the RemoteConfig instance.
 */
package com.valdanor.startup.core;

import com.valdanor.core.config.ConfigCallback;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigService;
import com.valdanor.core.config.ConfigStatListener2;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.startup.core.config.ContentListenerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationImpl implements ConfigService {
    private Map<ConfigChangeListener, ContentListener> listenerAdapter = new ConcurrentHashMap<>();
    /**
     * Maps each caller callback to the one ConfigCvvListener wrapper registered for it; an entry
     * lives from registration until unregistration.
     */
    private Map<ConfigCallback, ConfigCvvListener> cvvAdapter = new ConcurrentHashMap<>();
    /**
     * Same role as cvvAdapter, for stat listeners.
     */
    private Map<ConfigStatListener2, ConfigStatListener> startAdapter = new ConcurrentHashMap<>();

    @Override
    public boolean registerListener(String key, ConfigChangeListener listener) {
        // Same as staticRegisterListener with checkUpdated set to false.
        return staticRegisterListener(key, false, listener);
    }

    @Override
    public boolean staticRegisterListener(String key, boolean checkUpdated, ConfigChangeListener listener) {
        if (null == listener) {
            return false;
        }
        return RemoteConfig.staticRegisterListener(key, checkUpdated, new ContentListenerAdapter(listener));
    }

    public boolean unregisterListener(String key, ConfigChangeListener listener) {
        return staticUnregisterListener(key, listener);
    }

    public boolean staticUnregisterListener(String key, ConfigChangeListener listener) {
        if (null == listener) {
            return false;
        }
        return RemoteConfig.staticUnregisterListener(key, new ContentListenerAdapter(listener));
    }

    @Override
    public String getConfiguration(String key, String defValue) {
        return RemoteConfig.instance().get(key, defValue);
    }

    public void registerConfigVersionListener(ConfigCallback listener) {
        if (listener == null) {
            return;
        }
        // A callback that already has a wrapper returns early, so registering it twice leaves a
        // single registration.
        ConfigCvvListener old = SafeCollections.get(cvvAdapter, listener);
        if (old != null) {
            return;
        }
        // The wrapper must be stored. A second listener::onChange creates another object that is
        // not guaranteed to equal this one, so removal could not find the registered wrapper.
        ConfigCvvListener newListener = listener::onChange;
        SafeCollections.put(cvvAdapter, listener, newListener);
        RemoteConfig.instance().registerConfigCvvListener(newListener);
    }

    public void unRegisterConfigVersionListener(ConfigCallback listener) {
        if (listener == null) {
            return;
        }
        ConfigCvvListener old = SafeCollections.get(cvvAdapter, listener);
        if (old == null) {
            return;
        }
        // The map entry is dropped before the stored wrapper is unregistered. A callback that was
        // never registered returned above without touching RemoteConfig.
        cvvAdapter.remove(listener);
        RemoteConfig.instance().unRegisterConfigCvvListener(old);
    }

    @Override
    public void registerConfigStatListener(ConfigStatListener2 listener) {
        if (listener == null) {
            return;
        }
        ConfigStatListener old = SafeCollections.get(startAdapter, listener);
        if (old != null) {
            return;
        }

        // Stored for the same reason as the version wrapper: removal needs this exact object.
        ConfigStatListener newStatListener = listener::onConfigStatChange;
        SafeCollections.put(startAdapter, listener, newStatListener);
        RemoteConfig.instance().registerConfigStatListener(newStatListener);
    }

    public void unRegisterConfigStatListener(ConfigStatListener2 listener) {
        if (listener == null) {
            return;
        }
        ConfigStatListener old = SafeCollections.get(startAdapter, listener);
        if (old == null) {
            return;
        }
        startAdapter.remove(listener);
        RemoteConfig.instance().unRegisterConfigStatListener(old);
    }

    @Override
    public boolean isUpdatedCurrentProcess() {
        // Passes the fixed flag 2, whereas AbTestImpl.isUpdatedCurrentProcess passes the caller's
        // flag through.
        return RemoteConfig.instance().isUpdatedCurrentProcess(2);
    }
}
