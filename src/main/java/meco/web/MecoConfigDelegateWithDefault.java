/*
 * Extends the config delegate with built-in fallbacks for a few known keys, then defers to the
 * parent for the actual lookup. Configuration reads get a JSON default only when the caller passed
 * none. Flow-control and experiment queries have their defaults overridden for fixed key lists
 * before the call. Instances come from a double-checked lazy singleton.
 */
package meco.web;

import android.text.TextUtils;

import com.android.meco.base.utils.LogUtils;

import meco.logger.MLog;

public class MecoConfigDelegateWithDefault extends MecoConfigDelegate {
    private static volatile MecoConfigDelegateWithDefault instance;

    public static MecoConfigDelegateWithDefault getInstance() {
        if (instance == null) {
            synchronized (MecoConfigDelegateWithDefault.class) {
                if (instance == null) {
                    instance = new MecoConfigDelegateWithDefault();
                }
            }
        }
        return instance;
    }

    MecoConfigDelegateWithDefault() {
    }

    @Override
    public String getConfiguration(String key, String def) {
        // Only an empty or null default is replaced, and only for the two keys below; any other
        // key keeps its empty default. The built-in JSON for enable_use_meco_config_v2 sets empty
        // brand and model lists plus version ranges, and the one for sdk_config sets component
        // timing values.
        if (TextUtils.isEmpty(def)) {
            MLog.i("MecoConfigDelegateWithDefault", "use default config: key %s", LogUtils.toLogString(key));
            if ("enable_use_meco_config_v2".equals(key)) {
                def = "{\n    \"default\":{\n        \"phone_brand_black_list\":[],\n        \"phone_model_black_list\":[],\n        \"android_sdk_support_config\":[\n            {\n                \"min\":21,\n                \"max\":999\n            }\n        ],\n        \"meco_core_support_config\":[\n            {\n                \"sv_min\":\"0.9.2\",\n                \"sv_max\":\"999.99.99\"\n            }\n        ]\n    }\n}";
            } else if ("sdk_config".equals(key)) {
                def = "{\n    \"component\": {\n        \"initToReadCompDelay\": 10000,\n        \"verifyFullMd5Delay\": 30000,\n        \"verifyFullMd5Period\": 1000000,\n        \"autoReadComponentPeriod\": -1\n    }\n}";
            }
        }
        return super.getConfiguration(key, def);
    }

    @Override
    public boolean isFlowControl(String key, boolean def) {
        if (TextUtils.equals(key, "ab_enable_dex_optimizer") ||
                TextUtils.equals(key, "ab_meco_enable_render_process_5550")) {
            // The forced default is logged, though the parent's isFlowControl returns true
            // regardless of it.
            def = true;
        }
        MLog.i("MecoConfigDelegateWithDefault", "isFlowControl: key %s, def %s", key, def);
        return super.isFlowControl(key, def);
    }

    @Override
    public String getMonikaExpValue(String key, String def) {
        MLog.i("MecoConfigDelegateWithDefault", "getMonikaExpValue: key %s, def %s", key, def);
        if (TextUtils.equals(key, "ab_use_meco_on_android_s") ||
            TextUtils.equals(key, "ab_fallback_soft_link") ||
            TextUtils.equals(key, "mc_enable_meco_init_downgrade") ||
            TextUtils.equals(key, "mc_enable_meco_init_downgrade")) {
            // For the listed keys, "true" is passed on as the default in place of the caller's
            // value.
            def = "true";
        }
        return super.getMonikaExpValue(key, def);
    }
}
