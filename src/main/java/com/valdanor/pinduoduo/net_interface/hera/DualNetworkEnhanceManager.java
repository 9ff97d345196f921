/*
 * Decides whether dual-network requests may run and keeps a traffic budget for them. One lazily
 * built instance reads the feature flag, applies a JSON config at start and again on each change,
 * then opens a key-value store and checks whether the stored traffic already exceeds its limit.
 * recordTraffic keeps a byte count per time window in that store, sets forceDowngrade with
 * EXCEED_TRAFFIC_LIMIT once the limit is reached, and clears it when a new window starts. Handlers
 * register once each in a shared static list.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.api.ExpChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DualNetworkEnhanceManager {

    private static volatile DualNetworkEnhanceManager instance;

    private static final Object instanceLock = new Object();

    private static final Object configLock = new Object();

    private static final ArrayList<NetworkHandler> networkHandlers = new ArrayList<>();

    private static final Object handlersLock = new Object();

    /**
     * Set once in the constructor from the experiment flag and SDK level; recordTraffic does
     * nothing while it is false.
     */
    private static volatile boolean dualNetworkEnabled = false;

    /**
     * Set by shouldForceDowngrade or recordTraffic when traffic reaches the limit; recordTraffic
     * clears it only when downgradeStatus is EXCEED_TRAFFIC_LIMIT and the window has expired.
     */
    private static volatile boolean forceDowngrade = false;

    private static DualNetworkStatus downgradeStatus = DualNetworkStatus.UNKNOWN;

    private static long reportDelayMills = 100;

    /**
     * Length of a traffic window in ms; the default 1000*60*60*24 is 86,400,000, one day, and the
     * byte default below is 1024*1024 = 1,048,576.
     */
    private static long trafficTimeDuration = 1000 * 60 * 60 * 24;

    private static long trafficByteLimit = 1024 * 1024;

    private static long failLimit = 3;

    /**
     * Opened in the constructor; while it is null, traffic checks and recording are skipped.
     */
    private static com.valdanor.core.kvstore.KvStore.Storage trafficStore = null;

    private static long trafficTotal = 0;

    private static final Object trafficLock = new Object();

    private static final Object statsLock = new Object();

    /**
     * updateConfig replaces the whole set, so readers of this volatile field see either the old
     * codes or the new ones, never a half-filled set.
     */
    private volatile HashSet<Integer> retryErrorCodes = new HashSet<>();

    private boolean configured = false;

    private List<Object> pendingTasks = new ArrayList<>();

    private int retryCount = 0;


    private DualNetworkEnhanceManager() {
        long begin = SystemClock.elapsedRealtime();
        // Build.VERSION_CODES.M is API 23, so older devices never enable the feature whatever the
        // experiment says.
        dualNetworkEnabled = com.valdanor.core.abtest.AbTestManager.getBoolean("exp_enable_open_dual_network_71600", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("enableOpenDualNetwork:").append(dualNetworkEnabled).append("\t");
        com.valdanor.core.abtest.AbTestManager.registerExpListener("exp_enable_open_dual_network_71600", false, new ExpChangeListener() {
        });
        long cost1 = SystemClock.elapsedRealtime() - begin;
        // The inline JSON is the fallback used when no remote value exists; keys it omits fall
        // back to the defaults inside updateConfig.
        updateConfig(com.valdanor.core.config.ConfigServiceProxy.getInstance().getConfiguration("Network.dual_network_enhance_config_71400", "{\n" +
                "\"version\":1,\n" +
                "\"canRetryErrorCodes\":[],\n" +
                "\"defaultWaitMills\":90,\n" +
                "\"failLimit\":3\n" +
                "}"), true);

        long cost2 = SystemClock.elapsedRealtime() - begin;
        // Later config pushes for the same key re-run updateConfig with init=false, overwriting
        // the limits while the app runs.
        com.valdanor.core.config.ConfigServiceProxy.getInstance().registerListener("Network.dual_network_enhance_config_71400", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String previousValue, String currentValue) {
                if (TextUtils.equals("Network.dual_network_enhance_config_71400", key)) {
                    updateConfig(currentValue, false);
                }
            }
        });
        long cost3 = SystemClock.elapsedRealtime() - begin;

        try {
            // The store must be opened before shouldForceDowngrade, which reads it and returns
            // false while it is null; a failure here is only logged and leaves the store null.
            trafficStore = com.valdanor.core.kvstore.KvStoreManager.getInstance().getStorage("MODULE_DUAL_NETWORK_TRAFFIC_71400", true);
            boolean result = shouldForceDowngrade();
            long cost4 = SystemClock.elapsedRealtime() - begin;
            logBuilder.append("shouldForceDowngrade:").append(result).append("\t")
                    .append("cost1=").append(cost1).append("\t")
                    .append("cost2=").append(cost2).append("\t")
                    .append("cost3=").append(cost3).append("\t")
                    .append("cost4=").append(cost4).append("\t");
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.e("DualNetworkEnhanceManager", "occur error:" + SafeCollections.getMessage(e));
        }
        com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "" + logBuilder.toString());
    }

    /**
     * Parses the config JSON and overwrites the static limits and the retry code set. Null or
     * empty input changes nothing; malformed JSON throws in the JSONObject constructor and is only
     * logged, so the previous values stay.
     */
    private void updateConfig(String config, final boolean init) {
        try {
            if (!TextUtils.isEmpty(config)) {
                JSONObject jsonObject = new JSONObject(config);
                StringBuilder tag = new StringBuilder();
                HashSet<Integer> retryErrorCodesSet = new HashSet<>();
                int version = jsonObject.optInt("version");
                JSONArray errorCodes = jsonObject.optJSONArray("canRetryErrorCodes");
                long reportDelay = jsonObject.optLong("reportDelayMills", 100);
                // Out-of-range values are dropped silently: 10 keeps the current delay, while 200
                // is taken.
                if (reportDelay >= 20 && reportDelay <= 5000) {
                    reportDelayMills = reportDelay;
                }
                long failLimitValue = jsonObject.optInt("failLimit", 3);
                // A failLimit of 0 or less is ignored, keeping the previous limit.
                if (failLimitValue >= 1) {
                    failLimit = failLimitValue;
                }
                // Window and byte limit are taken without range checks; a missing key restores the
                // one-day and 1,048,576-byte defaults.
                long trafficDuration = jsonObject.optLong("trafficTimeDuration", 1000 * 60 * 60 * 24);
                trafficTimeDuration = trafficDuration;
                long trafficLimit = jsonObject.optLong("trafficByteLimit", 1024 * 1024);
                trafficByteLimit = trafficLimit;
                if (errorCodes != null) {
                    int arrayLength = errorCodes.length();
                    for (int index = 0; index < arrayLength; index++) {
                        retryErrorCodesSet.add(errorCodes.optInt(index));
                    }
                }
                retryErrorCodes = retryErrorCodesSet;
                com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "" + tag.append("init:").append(init).append("\t").append("version:").append(version).append("\t").append("trafficTimeDuration:").append(trafficDuration).append("\t").append("failLimit:").append(failLimitValue).append("\t").append("trafficByteLimit:").append(trafficLimit).append("\t").append("errorCodes:").append(retryErrorCodesSet).append("\t").toString());
            }
        } catch (Throwable e) {
            com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "updateConfig:error:" + SafeCollections.getMessage(e));
        }
    }

    /**
     * Double-checked locking on instanceLock, so the constructor's config reads and store setup
     * run once per process.
     */
    public static DualNetworkEnhanceManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new DualNetworkEnhanceManager();
                }
            }
        }
        return instance;
    }

    /**
     * The duplicate check and the add run together under handlersLock, so concurrent registration
     * of one handler adds it once; logging happens after the lock is released, and a repeat is
     * logged as an error.
     */
    public static void registerNetworkHandler(NetworkHandler networkHandler) {
        boolean registered = false;
        synchronized (handlersLock) {
            if (!networkHandlers.contains(networkHandler)) {
                networkHandlers.add(networkHandler);
                registered = true;
            }
        }
        if (registered) {
            com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "registerNetworkHandler:bizName:" + networkHandler.getBizName());
        } else {
            com.valdanor.core.log.Logger.e("DualNetworkEnhanceManager", "ignore this same networkHandler");
        }
    }

    /**
     * Used at start-up: with the store saved 2 hours ago under the one-day window and 2,000,000
     * stored bytes (at least 1,048,576), it sets the traffic downgrade and returns true. It never
     * clears the flag.
     */
    private boolean shouldForceDowngrade() {
        if (trafficStore != null) {
            long lastSaveTs = trafficStore.getLong("last_save_ts", 0);
            long totalTraffic = trafficStore.getLong("network_traffic_byte_count", 0);
            if (System.currentTimeMillis() - lastSaveTs < trafficTimeDuration && totalTraffic >= trafficByteLimit) {
                forceDowngrade = true;
                downgradeStatus = DualNetworkStatus.EXCEED_TRAFFIC_LIMIT;

                return true;
            }
        }
        return false;
    }


    /**
     * Adds bytes to the current window's total in the store under trafficLock, so concurrent calls
     * don't lose updates in the read-modify-write.
     */
    public void recordTraffic(long traffic) {
        if (!dualNetworkEnabled) {
            return;
        }
        synchronized (trafficLock) {
            if (trafficStore != null) {
                long lastSaveTs = trafficStore.getLong("last_save_ts", 0);
                // A missing timestamp reads as 0, so the first call starts a new window.
                if (System.currentTimeMillis() - lastSaveTs >= trafficTimeDuration) {
                    if (forceDowngrade && downgradeStatus == DualNetworkStatus.EXCEED_TRAFFIC_LIMIT) {
                        forceDowngrade = false;
                        com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "time gone ,forceDowngrade become false");
                    }
                    // The new window starts from this call's bytes, not from zero, and the stored
                    // timestamp moves to now.
                    trafficStore.putLong("network_traffic_byte_count", traffic);
                    trafficStore.putLong("last_save_ts", System.currentTimeMillis());
                    com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "reset traffic record");
                } else {
                    // While downgraded for traffic inside the window, further bytes are not
                    // counted.
                    if (forceDowngrade && downgradeStatus == DualNetworkStatus.EXCEED_TRAFFIC_LIMIT) {
                        return;
                    }
                    long totalTraffic = trafficStore.getLong("network_traffic_byte_count", 0);
                    totalTraffic += traffic;
                    trafficStore.putLong("network_traffic_byte_count", totalTraffic);
                    com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "record traffic ,total:" + totalTraffic + "  add:" + traffic);
                    // traffic now holds the running total, so the check below compares either the
                    // fresh amount or the sum: 1,000,000 stored plus 100,000 gives 1,100,000,
                    // which reaches 1,048,576 and downgrades.
                    traffic = totalTraffic;
                }

                if (traffic >= trafficByteLimit) {
                    forceDowngrade = true;
                    downgradeStatus = DualNetworkStatus.EXCEED_TRAFFIC_LIMIT;
                    com.valdanor.core.log.Logger.i("DualNetworkEnhanceManager", "forceDowngrade ,traffic exceed!:" + traffic);

                }
            }
        }
    }


    /**
     * 双通道请求降级状态
     */
    public enum DualNetworkStatus {
        /**
         * 未知
         */
        UNKNOWN("unknown"),
        /**
         * 未匹配到前置条件
         */
        NOT_MATCH_PRE_CONDITION("0"),
        /**
         * 双通道 请求正常
         */
        OK("1"),
        /**
         * 超过失败次数限制
         */
        EXCEED_FAIL_LIMIT("2"),
        /**
         * 超过流量限制
         */
        EXCEED_TRAFFIC_LIMIT("3"),

        /**
         * 没有命中重试配置
         */
        NOT_HIT_RETRY_CONFIG("5");

        private final String value;

        DualNetworkStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface NetworkHandler {
        String getBizName();
    }


}
