/*
 * Holds one remote configuration entry parsed as a JSON object and serves typed lookups from it.
 * The singleton's constructor reads the current value once and then registers a change listener,
 * so later pushes go through the same updateConfig path and replace the parsed object. Readers
 * always see the last value that parsed successfully. An empty or malformed value leaves the
 * previous object in place. Until a first value parses, every lookup returns the caller's default.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import org.json.JSONObject;

/**
 * 聚合配置管理
 */
public final class AggregatedConfigManager {
    private static final String TAG = "HeraAggregatedConfigManager";

    /**
     * Double-checked locking with a volatile field means concurrent first calls build one
     * instance, so the listener is registered once per process.
     */
    private static volatile AggregatedConfigManager instance;
    private static final Object lock = new Object();
    /**
     * Only ever replaced by whole assignment of a newly parsed object and never set back to null.
     * Volatile so a thread reading it sees the newest object pushed by the listener thread.
     */
    private volatile JSONObject config = null;

    public static AggregatedConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AggregatedConfigManager();
                }
            }
        }
        return instance;
    }

    private AggregatedConfigManager() {
        // The empty-string default means nothing is parsed when the entry is absent, leaving
        // config null.
        String configValue = ConfigServiceProxy.getInstance().getConfiguration("hera.net_aggregated_config", "");
        // Parsing happens before the listener is registered, so the initial value is in place
        // before any change callback can run.
        updateConfig(configValue, true);

        ConfigServiceProxy.getInstance()
                .staticRegisterListener("hera.net_aggregated_config", false, new ConfigChangeListener() {
                    @Override
                    public void onConfigChanged(String key, String oldValue,
                            String newValue) {
                        // The key is checked again inside the callback, so only this entry's
                        // changes replace the config.
                        if (TextUtils.equals("hera.net_aggregated_config", key)) {
                            updateConfig(newValue, false);
                        }
                    }
                });
    }


    private void updateConfig(String configValue, boolean isInit) {
        try{
            // Empty values are skipped rather than clearing config, so the last parsed settings
            // stay in effect if the entry becomes empty.
            if (!TextUtils.isEmpty(configValue)) {
                // A malformed string throws inside the JSONObject constructor before the
                // assignment, so config keeps its previous object and the error is only logged.
                config = new JSONObject(configValue);
                // The version is read only for the log line; lookups never depend on it.
                int version = config.optInt("aggregated_version", 0);
                Logger2.info(TAG, "updateConfig version:" + version + " isInit:" + isInit);
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "updateConfig error: " + SafeCollections.getMessage(t));
        }

    }

    /**
     * 读取配置项，配置未加载或读取出错时返回默认值
     */
    public int getInt(AggregatedConfigKey key, int defalutValue) {
        try {
            // config only moves from null to non-null objects, so the second read on the next line
            // cannot see null once this check passes.
            if (config != null) {
                // optInt coerces numeric strings, so a stored "500" yields 500, while a missing or
                // non-numeric value yields defalutValue. A null key throws here, is caught below
                // and also yields the default.
                return config.optInt(key.getValue(), defalutValue);
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "getInt:" + (key != null ? key.getValue() : "null") + "  occur:" + SafeCollections.getMessage(t) );
        }

        return defalutValue;
    }

    public long getLong(AggregatedConfigKey key ,long defalutValue) {
        try {
            if (config != null) {
                // The same coercion applies as in getInt, so "60000" yields 60000L. A missing or
                // non-numeric value returns defalutValue.
                return config.optLong(key.getValue(), defalutValue);
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "getLong:" + (key != null ? key.getValue() : "null") + "  occur:" + SafeCollections.getMessage(t) );
        }

        return defalutValue;
    }


    /**
     * 配置项
     */
    public enum AggregatedConfigKey {
        /**
         * Each constant's name matches its string value, and the string is what getInt and getLong
         * look up in the JSON.
         */
        yak_timeinfo_try_sync_delta("yak_timeinfo_try_sync_delta"),
        yak_timeinfo_try_sync_delta_v2("yak_timeinfo_try_sync_delta_v2"),
        yak_timeinfo_sync_net_threshold("yak_timeinfo_sync_net_threshold"),
        yak_timeinfo_sync_net_threshold_v2("yak_timeinfo_sync_net_threshold_v2"),
        get_gslb_redirectInfo_syncTime("get_gslb_redirectInfo_syncTime"),
        verify_auth_token_expire_mills("verify_auth_token_expire_mills"),
        titan_use_bad_accesstoken_limit("titan_use_bad_accesstoken_limit"),
        dual_network_enhance_api_biz_timeout_mills("dual_network_enhance_api_biz_timeout_mills");


        private final String value;

        AggregatedConfigKey(String key) {
            this.value = key;
        }

        public String getValue() {
            return value;

        }
    }
}
