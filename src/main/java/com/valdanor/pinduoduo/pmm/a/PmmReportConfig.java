/*
 * Holds the report settings, read as JSON from the remote config service under one key, with a
 * built-in JSON default. Getters fall back to fixed values. init parses once and registers a
 * listener; when that key changes, the listener reparses and then notifies the given
 * ConfigChangeListener. Until parseConfig has run, every getter returns its fallback. Some getters
 * take any parsed value, while others take only positive ones, so a zero is used as-is for the
 * report count, interval and init delay but replaced for the rest.
 */
package com.valdanor.pinduoduo.pmm.a;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.ConfigListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 上报配置
 */
public class PmmReportConfig {

    /**
     * The same key is used to fetch the configuration and to filter change callbacks in init.
     */
    private static final String KEY = "pdd_report.report_config";

    /**
     * Used when the service has no value for KEY. It has no background_allow_white_list,
     * cache_report_count, data_drop_configs or peak_period_list, so with it those getters give
     * false, 300, null and (false, 10).
     */
    private static final String DEFAULT_VALUE = "{\n    \"report_count\": 15,\n    \"report_interval\": 30,\n    \"init_delay\": 10,\n    \"background_report_count\": 30,\n    \"background_report_interval\": 7200,\n    \"crash_keyword\": \"libcmtreport.so\",\n    \"crash_limit\": 2,\n    \"flush_paths\": [\n        \"/api/pmm/api\",\n        \"/api/pmm/page\",\n        \"/api/pmm/static\",\n        \"/api/pmm/defined\",\n        \"/api/pmm/front_err\",\n        \"/api/cmt/app\"\n    ],\n    \"max_value_length\": 10240,\n    \"background_allow_interval_wifi\": 300,\n    \"background_allow_interval_mobile\": 60,\n    \"storage_size_limit\": 100,\n    \"storage_expires\": 86400,\n    \"interceptor_white_list\": [\n        \"exp\"\n    ]\n}";

    /**
     * Set only after the listener is registered, so later init calls neither reparse nor add a
     * second listener, and their listener argument is ignored.
     */
    private boolean initialized = false;

    /**
     * Replaced as a whole on every parse; null until parseConfig first runs. Each getter checks it
     * on every call.
     */
    private PmmReportConfig.ReportConfigData config;

    public static class DropConfig {

        @SerializedName("drop_begin_version")
        public int dropBeginVersion;

        @SerializedName("drop_end_version")
        public int dropEndVersion;

        @SerializedName("drop_expired_timestamp")
        public int dropExpiredTimestamp;

    }

    /**
     * Window bounds are seconds since midnight, checked inclusively against the current second of
     * the day. A window whose begin is after its end never matches.
     */
    static class PeakPeriod {
        @SerializedName("zero_of_time_begin")
        long zeroOfTimeBegin;
        @SerializedName("zero_of_time_end")
        long zeroOfTimeEnd;

        @SerializedName("min_delay")
        int minDelay;
        @SerializedName("max_delay")
        int maxDelay;
    }

    /**
     * Called only after a reparse triggered by a remote change, never for the first parse in init.
     */
    public interface ConfigChangeListener {
        void onConfigUpdated();
    }

    private static PmmReportConfig instance;

    public static PmmReportConfig getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * A key missing from the JSON leaves its int field at 0 and its list or map null, which the
     * getters then turn into fallbacks where they check for it.
     */
    static class ReportConfigData {
        @SerializedName("report_count")
        int reportCount;

        @SerializedName("report_internal_version_list")
        List<String> reportInternalVersionList;

        @SerializedName("report_interval")
        int reportInterval;

        @SerializedName("init_delay")
        int initDelay;

        @SerializedName("background_report_count")
        int backgroundReportCount;

        @SerializedName("background_report_interval")
        int backgroundReportInterval;

        @SerializedName("crash_keyword")
        String crashKeyword;

        @SerializedName("crash_limit")
        int crashLimit;

        @SerializedName("flush_paths")
        List<String> flushPaths;

        @SerializedName("max_value_length")
        int maxValueLength;

        @SerializedName("background_allow_interval_wifi")
        int backgroundAllowIntervalWifi;

        @SerializedName("background_allow_interval_mobile")
        int backgroundAllowIntervalMobile;

        @SerializedName("background_allow_white_list")
        List<String> backgroundAllowWhiteList;

        @SerializedName("storage_size_limit")
        int storageSizeLimit;

        @SerializedName("storage_expires")
        int storageExpires;

        @SerializedName("cache_report_count")
        int cacheReportCount;

        @SerializedName("interceptor_white_list")
        List<String> interceptorWhiteList;

        /**
         * key: version，value：
         *      key: suffix，value: DropConfig
         */
        @SerializedName("data_drop_configs")
        Map<String, Map<String, DropConfig>> dataDropConfigs;

        @SerializedName("peak_period_list")
        List<PeakPeriod> peakPeriodList;
    }

    public void init(ConfigChangeListener listener) {
        if (!initialized) {
            parseConfig();
            ConfigServiceProxy.getInstance().registerListener(KEY, new ConfigListener() {
                @Override
                public void onConfigChanged(String key, String value, String extra) {
                    if (TextUtils.equals(key, KEY)) {
                        parseConfig();
                        // Runs after parseConfig, so the listener reads the new values.
                        listener.onConfigUpdated();
                    }
                }
            });
            initialized = true;
        }
    }

    public void parseConfig() {
        // Falls back to DEFAULT_VALUE when no value is configured for KEY.
        String reportConfigStr = ConfigServiceProxy.getInstance().getConfiguration(KEY, DEFAULT_VALUE);
        Logger2.i("PddReport.PddReportConfiguration", "parsePddReportConfig, reportConfigStr:" + reportConfigStr);
        config = JSONFormatUtils.fromJson(reportConfigStr, PmmReportConfig.ReportConfigData.class);
    }

    /**
     * No positivity check: a parsed 0 is returned as 0. The fallback of 15 applies only when
     * config is null.
     */
    public int getReportCount() {
        if (config != null) {
            return config.reportCount;
        } else {
            return 15;
        }
    }

    public int getReportInterval() {
        if (config != null) {
            return config.reportInterval;
        } else {
            return 30;
        }
    }

    /**
     * This fallback of 15 applies only when nothing is parsed; the built-in JSON supplies 30.
     */
    public int getBackgroundReportCount() {
        if (config != null) {
            return config.backgroundReportCount;
        } else {
            return 15;
        }
    }

    /**
     * This fallback of 120 applies only with no parsed config; the built-in JSON supplies 7200.
     */
    public int getBackgroundReportInterval() {
        if (config != null) {
            return config.backgroundReportInterval;
        } else {
            return 120;
        }
    }

    public int getInitDelay() {
        if (config != null) {
            return config.initDelay;
        } else {
            return 10;
        }
    }

    public String getCrashKeyword() {
        // An empty or missing keyword also falls back, so the crash check always has text to
        // search for.
        if (config != null && !TextUtils.isEmpty(config.crashKeyword)) {
            return config.crashKeyword;
        } else {
            return "libcmtreport.so";
        }
    }

    public int getCrashLimit() {
        // Zero or negative values fall back to 2, which keeps the crash check from asking for an
        // empty list.
        if (config != null && config.crashLimit > 0) {
            return config.crashLimit;
        } else {
            return 2;
        }
    }

    public int getMaxValueLength() {
        if (config != null && config.maxValueLength > 0) {
            return config.maxValueLength;
        } else {
            return 2048;
        }
    }

    public int getBackgroundAllowIntervalWifi() {
        if (config != null && config.backgroundAllowIntervalWifi > 0) {
            return config.backgroundAllowIntervalWifi;
        } else {
            return 60;
        }
    }

    public int getBackgroundAllowIntervalMobile() {
        if (config != null && config.backgroundAllowIntervalMobile > 0) {
            return config.backgroundAllowIntervalMobile;
        } else {
            return 300;
        }
    }

    /**
     * Exact string match against the whitelist; a missing list allows nothing.
     */
    public boolean isBackgroundAllowed(String api) {
        if (config != null && config.backgroundAllowWhiteList != null) {
            return config.backgroundAllowWhiteList.contains(api);
        } else {
            return false;
        }
    }

    public int getStorageSizeLimit() {
        if (config != null && config.storageSizeLimit > 0) {
            return config.storageSizeLimit;
        } else {
            return 100;
        }
    }

    public int getStorageExpires() {
        if (config != null && config.storageExpires > 0) {
            return config.storageExpires;
        } else {
            return 86400;
        }
    }

    public int getCacheReportCount() {
        if (config != null && config.cacheReportCount > 0) {
            return config.cacheReportCount;
        } else {
            return 300;
        }
    }

    public boolean isInterceptorWhiteListed(PMMInterceptorType type) {
        if (config != null && config.interceptorWhiteList != null) {
            // Matches on the interceptor type's description string, not on the enum itself.
            return config.interceptorWhiteList.contains(type.getDesc());
        }
        return false;
    }

    /**
     * Two-level lookup keyed first by the version as a decimal string, then by suffix. Null if any
     * level is absent.
     */
    public PmmReportConfig.DropConfig getDropConfig(int version, String suffix) {
        if (config != null && config.dataDropConfigs != null) {
            Map<String, PmmReportConfig.DropConfig> dropConfigMap = SafeCollections.get(config.dataDropConfigs, String.valueOf(version));
            if (dropConfigMap != null) {
                return SafeCollections.get(dropConfigMap, suffix);
            }
        }
        return null;
    }

    public Pair<Boolean, Integer> getPeakPeriodDelay() {
        try {
            if (config == null || config.peakPeriodList == null || config.peakPeriodList.isEmpty()) {
                return new Pair<>(false, 10);
            }
            // 东八区当天已过的秒数
            long now = (TimeStamp.getRealLocalTimeV2() + 28800000L) % 86400000L / 1000L;
            // The first matching window in list order wins.
            for (PeakPeriod peakPeriod: config.peakPeriodList) {
                if (now >= peakPeriod.zeroOfTimeBegin && now <= peakPeriod.zeroOfTimeEnd) {
                    // Inclusive on both ends: min 5 and max 20 give nextInt(16), which is 0..15,
                    // plus 5, so 5..20. If max is below min, nextInt throws, and the catch returns
                    // (false, 10).
                    int initDelay = new Random().nextInt(peakPeriod.maxDelay - peakPeriod.minDelay + 1) + peakPeriod.minDelay;
                    return new Pair<>(true, initDelay);
                }
            }
        } catch (Throwable e) {
            Logger2.e("PddReport.PddReportConfiguration", "isHitPeakPeriod throw: " + SafeCollections.getStackTraceString(e));
        }
        return new Pair<>(false, 10);
    }

    /**
     * Holder class, so the instance is created on first access through getInstance.
     */
    private static class SingletonHolder {
        static PmmReportConfig instance = new PmmReportConfig();
    }
}
