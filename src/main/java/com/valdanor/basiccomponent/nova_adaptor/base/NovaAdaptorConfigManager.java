/*
 * Loads three Nova adaptor settings from the config service and applies each one at startup and
 * again on every change the service reports. initDefaultConfigs hands each key and its default
 * JSON to registerConfig. registerConfig reads the current value, dispatches it with init=true,
 * and then subscribes a listener that dispatches later values with init=false. dispatchConfig
 * routes on the exact key string to an apply method, which parses the JSON with Gson and forwards
 * the result to NovaAdaptor or NovaNativeBridge. Parse failures are logged and swallowed, so
 * nothing is forwarded for a bad value.
 */
package com.valdanor.basiccomponent.nova_adaptor.base;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptor;
import com.valdanor.basiccomponent.nova_adaptor.jni.NovaNativeBridge;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;

import java.util.List;

public class NovaAdaptorConfigManager {
    /**
     * Lazily created single instance, set once by getInstance.
     */
    private static NovaAdaptorConfigManager instance = null;

    /**
     * Checks for null again while holding the class lock, so threads that both pass the first
     * check still construct only one manager.
     */
    public static NovaAdaptorConfigManager getInstance() {
        if (instance == null) {
            synchronized (NovaAdaptorConfigManager.class) {
                if (instance == null) {
                    instance = new NovaAdaptorConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * The third default is an empty string, which applyAllowExpiredResultHostConfig treats as
     * nothing to apply, so no host list is pushed until the service supplies one.
     */
    public void initDefaultConfigs() {
        /** Nova参数配置 */
        registerConfig("NovaAdaptor.nova_param_config",
                "{\"gslb_timeout\":1000,\"httpdns_timeout\":3000,\"localdns_timeout\":2000}");

        /** Nova本地配置 */
        registerConfig("NovaAdaptor.base_config", "{\"ipv6BlackHostList\":[],\"coreHostReportList\":[]}");
        /** 允许使用过期结果的host列表 */
        registerConfig("NovaAdaptor.allow_expired_result_host_config", "");
    }

    /**
     * Applies the current value before subscribing, so only changes delivered to the listener
     * after registration are dispatched later.
     */
    private void registerConfig(String key, String defaultValue) {
        if (key == null || defaultValue == null) {
            Logger2.error("NovaAdaptorConfig", "key/defaultValue is nullptr");
            return;
        }

        String config = ConfigServiceProxy.getInstance().getConfiguration(key, defaultValue);
        dispatchConfig(key, config, true);

        ConfigServiceProxy.getInstance().registerListener(key, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // Uses the key the service passes in, which shadows the outer key; the new value
                // goes through the same null check and routing as the initial one.
                dispatchConfig(key, newValue, false);
            }
        });
    }

    /**
     * init only changes the log line; parsing and forwarding are the same for startup and change
     * events. Keys other than the three known strings fall through the switch and are ignored.
     */
    private void dispatchConfig(String key, String config, boolean init) {
        if (key == null || config == null) {
            Logger2.error("NovaAdaptorConfig", "key/config is nullptr");
            return;
        }

        Logger2.info("NovaAdaptorConfig", "init:%b, key:%s, config:%s", init, key, config);

        switch (key) {
            case "NovaAdaptor.nova_param_config":
                applyNovaParamConfig(config);
                break;
            case "NovaAdaptor.base_config":
                applyNovaAdaptorBaseConfig(config);
                break;
            case "NovaAdaptor.allow_expired_result_host_config":
                applyAllowExpiredResultHostConfig(config);
                break;
        }
    }

    /**
     * Synchronized on the manager, so this method and applyNovaAdaptorBaseConfig never run at the
     * same time. Gson maps JSON keys onto NovaParamConfig fields by name; for the default,
     * gslb_timeout 1000, httpdns_timeout 3000 and localdns_timeout 2000 are read.
     */
    private synchronized void applyNovaParamConfig(String config) {
        if (config == null) {
            Logger2.warn("NovaAdaptorConfig", "UpdateNovaParamConfig config is nullptr");
            return;
        }

        Logger2.info("NovaAdaptorConfig", "new config:%s", config);
        try {
            Gson gson = new Gson();
            NovaAdaptorConfigStruct.NovaParamConfig paramConfig =
                    gson.fromJson(config, NovaAdaptorConfigStruct.NovaParamConfig.class);
            NovaAdaptor.updateParamConfig(paramConfig);
        } catch (Throwable e) {
            Logger2.error("NovaAdaptorConfig", "gson parse fail, e:%s", Log.getStackTraceString(e));
        }
    }

    private synchronized void applyNovaAdaptorBaseConfig(String config) {
        if (config == null) {
            Logger2.warn("NovaAdaptorConfig", "UpdateNovaAdaptorBaseConfig config is nullptr");
            return;
        }

        Logger2.info("NovaAdaptorConfig", "new config:%s", config);
        try {
            Gson gson = new Gson();
            NovaAdaptorConfigStruct.NovaAdaptorBaseConfig baseConfig =
                    gson.fromJson(config, NovaAdaptorConfigStruct.NovaAdaptorBaseConfig.class);
            NovaAdaptor.updateBaseConfig(baseConfig);
        } catch (Throwable e) {
            Logger2.error("NovaAdaptorConfig", "gson parse fail, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Empty or null input returns without logging. For example, ["a.com","b.com"] becomes a
     * two-element list that is sent to the native bridge, while the JSON literal null parses to
     * null and nothing is sent.
     */
    private void applyAllowExpiredResultHostConfig(String config) {
        if (config == null || config.isEmpty()) return;
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps List<String> available at runtime, so Gson
            // builds a list of strings.
            TypeToken<List<String>> tToken = new TypeToken<List<String>>() {};
            List<String> hosts = gson.fromJson(config, tToken.getType());
            if (hosts != null) {
                NovaNativeBridge.updateAllowExpiredResultHostConfig(hosts);
            }
        } catch (Throwable e) {
            Logger2.error("NovaAdaptorConfig", "gson parse fail, e:%s", Log.getStackTraceString(e));
        }
    }
}
