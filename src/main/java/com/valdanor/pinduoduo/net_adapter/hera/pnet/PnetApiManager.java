/*
 * Decides, per request URL, whether API traffic may use the pnet channel, and downgrades the
 * channel when it misbehaves. A lazily created singleton reads two AB flags and two remote configs
 * at construction and keeps them current through listeners. Callers report per-path failures
 * through recordFailure, which blocks a path after enough failures. They report slow calls through
 * recordTimeout, which switches pnet off and saves the network id and time in MMKV. A restart on
 * the same network within the downgrade window therefore stays off.
 */
package com.valdanor.pinduoduo.net_adapter.hera.pnet;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.comm.NetStatusUtil;
import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.ExpValueChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

public class PnetApiManager {

    private final static String TAG = "PnetApiManager";
    private volatile static PnetApiManager instance;
    private static int failLimitCount = 3;//每个path失败次数的阀值
    private static int costTooLongLimitCount = 10;//超时次数的阀值
    private static long timeoutLimitMs = 2000;//超时时长阀值，超过则记录
    private static long durationMs = 3600 * 24 * 1000;//降级时长 1天

    /**
     * 超时次数
     */
    private static int timeoutCount = 0;

    private static String normalScene = "normal";
    private static String timeoutScene = "timeout_downgrade";
    /**
     * Each flag lets its report fire at most once per process, through compareAndSet.
     */
    private static AtomicBoolean downgradeInProgress = new AtomicBoolean(false);
    private static AtomicBoolean timeoutDowngradeInProgress = new AtomicBoolean(false);

    /**
     * Stays null if opening MMKV fails in the constructor; then no downgrade is restored or saved.
     */
    private static MmkvSharedPreferences mmkvStore = null;

    /**
     * Set either by restoring a saved downgrade in the constructor or by recordTimeout;
     * isPnetActive needs it false.
     */
    private boolean forceDowngrade = false; //本地降级

    /**
     * 是否开启pnet
     */
    private boolean enablePnet = false;

    /**
     * 是否开启pnet h3
     */
    private volatile boolean enablePnetH3 = false;

    //每个path失败的次数
    private ConcurrentHashMap<String, Integer> failCounts = new ConcurrentHashMap<>();

    /**
     * Holds paths blocked at runtime by recordFailure. They are checked alongside the configured
     * blackApiList but kept apart from it, so a config update does not clear them.
     */
    private ConcurrentSkipListSet<String> blackApis = new ConcurrentSkipListSet<>();

    //来自配置的黑名单
    private List<String> blackApiList = new ArrayList<>();

    // host白名单
    private List<String> whiteHostList = new ArrayList<String>() {
        {
            // This default allow list is replaced wholesale, not merged, when the downgrade config
            // supplies whiteHostLists.
            add("api.pinduoduo.com");
        }
    };
    /**
     * Guards every read and replacement of h3Hosts.
     */
    private final Object mLock = new Object();
    private Set<String> h3Hosts = new HashSet<>();

    /**
     * Gson target for the downgrade config. Absent numeric keys stay 0 and absent lists stay null,
     * which updateConfig treats as keep the current value.
     */
    private static final class PnetConfigModel {

        @SerializedName("duration")
        long duration;

        @SerializedName("failLimitCount")
        int failLimitCount;

        @SerializedName("costTooLongLimitCount")
        int costTooLongLimitCount;

        @SerializedName("timeoutLimit")
        long timeoutLimit;

        @SerializedName("blackApiLists")
        List<String> blackApiLists;

        @SerializedName("whiteHostLists")
        List<String> whiteHostLists;

    }

    public static int getCostTooLongLimitCount() {
        return costTooLongLimitCount;
    }

    public static int getFailLimitCount() {
        return failLimitCount;
    }

    private PnetApiManager() {
        // pnet is on when the AB value is exactly the string true, or when the debug tool is ready
        // and allows the pnet feature. The listener recomputes it the same way.
        enablePnet = TextUtils.equals("true", AbTestManager.getValue("ab_exp_enable_api_pnet_69100", "false")) || (
                QuickCallBizLogic.getInstance().debugToolisReady() && QuickCallBizLogic.getInstance().enableUsePnetFeatureInDebugTool()
        );
        Logger2.i(TAG, "init enablePnet:%s", enablePnet);
        AbTestManager.registerExpListener("ab_exp_enable_api_pnet_69100", false, new ExpValueChangeListener() {
            @Override
            public void onExpValueChanged(String key, String value) {
                enablePnet = TextUtils.equals("true", value) || (
                        QuickCallBizLogic.getInstance().debugToolisReady() && QuickCallBizLogic.getInstance().enableUsePnetFeatureInDebugTool()
                );
                Logger2.i(TAG, "onExpValueChanged enablePnet:%s", enablePnet);
            }
        });

        // h3 enable
        enablePnetH3 = TextUtils.equals("true", AbTestManager.getValue("ab_exp_pnet_api_http3_64900", "false"));
        Logger2.i(TAG, "init enablePnetH3:%s", enablePnetH3);
        AbTestManager.registerExpListener("ab_exp_pnet_api_http3_64900", false, new ExpValueChangeListener() {
            @Override
            public void onExpValueChanged(String key, String value) {
                enablePnetH3 = TextUtils.equals("true", value);
                Logger2.i(TAG, "onExpValueChanged enablePnetH3:%s", enablePnetH3);
            }
        });

        // Config is applied before the MMKV restore below, so a configured duration already
        // governs the restore window.
        updateConfig(ConfigServiceProxy.getInstance().getConfiguration("Network.pnet_downgrade_config_61300", ""), true);
        ConfigServiceProxy.getInstance().registerListener("Network.pnet_downgrade_config_61300", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String value) {
                if (TextUtils.equals("Network.pnet_downgrade_config_61300", key)) {
                    updateConfig(value, false);
                }
            }
        });
        // h3 host config
        updateH3HostConfig(ConfigServiceProxy.getInstance().getConfiguration("Network.pnet_h3_host_config_66400", ""), true);
        ConfigServiceProxy.getInstance().registerListener("Network.pnet_h3_host_config_66400", (key, prevValue, value) -> {
            onH3HostConfigChanged(key, prevValue, value);
        });

        try {
            Logger2.i(TAG, "beging mmkv for pnet");
            mmkvStore = MmkvFactory.openFromSource(ConfigType.Network, "MMKV_MODULE_FOR_PNET", true);
            if (mmkvStore != null) {
                String lastNetworkID = mmkvStore.getString("lastNetworkIDForPnet", "");
                // -1 means no downgrade was saved.
                long lastTs = mmkvStore.getLong("lastDowngradedTimeStampForPnet", -1);
                String curNetworkID = buildNetworkId();
                Logger2.i(TAG, "curNetworkID:%s ,lastNetworkID:%s ,lastTs:%d hasForceDowngrade in valid time", curNetworkID, lastNetworkID, lastTs);
                if (lastTs > 0) {
                    long uiTs = System.currentTimeMillis() - lastTs; //上次降级到现在的时间
                    // Example with the default one-day window: a downgrade saved 10 hours ago on
                    // the same network id is restored. One saved 25 hours ago, or on another
                    // network id, is not.
                    if (TextUtils.equals(curNetworkID, lastNetworkID) && uiTs <= durationMs) {
                        forceDowngrade = true;
                        Logger2.i(TAG, "force downgrade!");
                    }
                }
            }
            Logger2.i(TAG, "end mmkv for pnet");

        } catch (Throwable e) {
            Logger2.e(TAG, "error:%s", SafeCollections.getMessage(e));
        }

        // Reports the normal scene once when pnet starts active.
        if (isPnetActive() && downgradeInProgress.compareAndSet(false, true)) {
            reportDowngrade(normalScene);
        }
    }

    private void onH3HostConfigChanged(String key, String prevValue, String value) {
        if (TextUtils.equals("Network.pnet_h3_host_config_66400", key)) {
            updateH3HostConfig(value, false);
        }
    }

    private boolean isPnetActive() {
        return enablePnet && !forceDowngrade;
    }

    /**
     * 是否允许使用pnet通道
     */
    public Pair<Boolean, String> shouldUsePnet(HttpUrl httpUrl) {
        // A ready debug tool that disallows pnet overrides everything else, including the AB flag.
        if (QuickCallBizLogic.getInstance().debugToolisReady() && !QuickCallBizLogic.getInstance().enableUsePnetFeatureInDebugTool()) {
            return new Pair<>(false, "htj disable");
        }
        if (!isPnetActive()) {
            Logger2.i(TAG, "realEnablePNet false");
            // The reason tells a downgrade apart from not being in the experiment.
            String reason = enablePnet ? "pnet force downgrade" : "not hit pnet ab";
            return new Pair<>(false, reason);
        }
        if (httpUrl == null || httpUrl.host() == null || httpUrl.encodedPath() == null) {
            Logger2.e(TAG, "url is null not allow pnet");
            return new Pair<>(false, "params error");
        }
        String host = httpUrl.host();
        String path = httpUrl.encodedPath();
        // An empty host skips the allow-list check, and an empty path skips the block-list checks.
        // If the config sets an empty whiteHostLists, every non-empty host is refused.
        if (!TextUtils.isEmpty(host) && !whiteHostList.contains(host)) {
            Logger2.w(TAG, "host:%s not allow pnet", host);
            return new Pair<>(false, "host not allow");
        }
        if (!TextUtils.isEmpty(path) && (blackApis.contains(path) || blackApiList.contains(path))) {
            Logger2.w(TAG, "path:%s not allow pnet", path);
            return new Pair<>(false, "path hit blackList");
        }
        // When allowed, the reason is empty; first is the decision and second says why not.
        return new Pair<>(true, "");
    }

    /**
     * 记录失败
     */
    public synchronized void recordFailure(HttpUrl httpUrl) {

        if (httpUrl == null) {
            return;
        }
        String path = httpUrl.encodedPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // Example with failLimitCount 3: the first two failures store 1 and 2, and the third
        // reaches 3, blocks the path, drops its counter and reports it. Further failures start a
        // new count and report again at the limit.
        Integer count = SafeCollections.get(failCounts, path);
        if (count == null) {
            count = 0;
            SafeCollections.put(failCounts, path, count);
        }
        count = NullUnboxGuard.unboxInteger(count) + 1;
        if (NullUnboxGuard.unboxInteger(count) >= failLimitCount) {
            Logger2.w(TAG, "recordFail:path:%s enter blackApiList", path);

            blackApis.add(path);
            failCounts.remove(path);
            reportBlackApi(path);
        } else {
            SafeCollections.put(failCounts, path, count);
        }
    }

    private void reportBlackApi(String path) {
        Map<String, String> tags = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        if (!TextUtils.isEmpty(path)) {
            SafeCollections.put(extras, "blackApi", path);
            SafeCollections.put(extras, "api_fail_limit", String.valueOf(failLimitCount));
            CustomReportParams reportParams = new CustomReportParams.Builder().setId(90270).setTags(tags).setExtras(extras).build();

            EventTracker.getReporter().report(reportParams);
        }
    }

    /**
     * 记录超时
     */
    public void recordTimeout(long timeoutMs) {
        // Only calls strictly longer than timeoutLimitMs count: with the 2000 ms default, 2000
        // does not and 2001 does. The count is process-wide, not per path.
        if (timeoutMs > timeoutLimitMs) {
            int count;
            synchronized (PnetApiManager.class) {
                count = ++timeoutCount;
            }
            Logger2.i(TAG, "recordTimeout:hasTimeoutCount:%d ,cost:%d", count, timeoutMs);
            // With the default limit of 10, the 11th slow call downgrades. Every later slow call
            // is still above the limit, so it rewrites the saved network id and timestamp and
            // restarts the persisted window, while the report fires only once.
            if (count > costTooLongLimitCount) {
                //超时次数太多，主动降级
                forceDowngrade = true;
                try {
                    if (mmkvStore != null) {
                        String curNetworkID = buildNetworkId();
                        long curTs = System.currentTimeMillis();
                        mmkvStore.putString("lastNetworkIDForPnet", curNetworkID);
                        mmkvStore.putLong("lastDowngradedTimeStampForPnet", curTs).commit();
                        Logger2.i(TAG, "recordTimeout:downgrade save curNetworkID:%s, ts:%d", curNetworkID, curTs);

                    }

                } catch (Throwable e) {
                    Logger2.e(TAG, "recordTimeout:error:%s", SafeCollections.getMessage(e));
                }
                if (timeoutDowngradeInProgress.compareAndSet(false, true)) {
                    reportDowngrade(timeoutScene);
                }
                Logger2.w(TAG, "has exceed timeoutLimit:%s stop pnet feature!", costTooLongLimitCount);
            }
        }
    }

    /**
     * Builds the network type plus a comma on Wi-Fi, and type, comma and carrier code otherwise.
     * Moving between Wi-Fi and cellular, or between carriers, changes the id and lifts a saved
     * downgrade on next start.
     */
    private String buildNetworkId() {
        String networkType = NetworkUtils.getNetTypeString(NewBaseApplication.getApplication());
        if (networkType == null) {
            networkType = "";
        }
        StringBuilder sb = new StringBuilder(networkType);
        sb.append(",");
        if (NetworkUtils.isWifi(NewBaseApplication.getApplication())) {
            sb.append("");
        } else {
            sb.append(NetStatusUtil.getISPCode(NewBaseApplication.getApplication()));
        }
        return sb.toString();
    }

    private void reportDowngrade(String scene) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "downgradeScene", scene);
        SafeCollections.put(tags, "enablePNet", String.valueOf(enablePnet));

        Map<String, String> extras = new HashMap<>();
        SafeCollections.put(extras, "hasTimeoutCount", String.valueOf(timeoutCount));
        SafeCollections.put(extras, "costTooLongLimitCount", String.valueOf(costTooLongLimitCount));
        CustomReportParams reportParams = new CustomReportParams.Builder().setTags(tags).setExtras(extras).setId(90269).build();

        EventTracker.getReporter().report(reportParams);
    }

    public static PnetApiManager getInstance() {
        // Double-checked locking; instance is volatile, so other threads see a fully built
        // manager.
        if (instance == null) {
            synchronized (PnetApiManager.class) {
                if (instance == null) {
                    instance = new PnetApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * A threshold changes only when the config gives a positive value, and a list only when
     * present. Example: {"failLimitCount":5} sets the failure limit to 5 and leaves the rest.
     * Thresholds are static, so they apply to all later counting, and a parse error is logged and
     * changes nothing.
     */
    private void updateConfig(String config, boolean isInit) {
        try {
            Logger2.i(TAG, "isInit:%s,updateConfig:%s", isInit, config);
            if (!TextUtils.isEmpty(config)) {
                PnetConfigModel model = JSONFormatUtils.fromJson(config, PnetConfigModel.class);
                if (model != null) {
                    if (model.duration > 0) {
                        durationMs = model.duration;
                    }

                    if (model.failLimitCount > 0) {
                        failLimitCount = model.failLimitCount;
                    }

                    if (model.costTooLongLimitCount > 0) {
                        costTooLongLimitCount = model.costTooLongLimitCount;
                    }

                    if (model.timeoutLimit > 0) {
                        timeoutLimitMs = model.timeoutLimit;
                    }

                    if (model.blackApiLists != null) {
                        blackApiList = model.blackApiLists;
                    }

                    if (model.whiteHostLists != null) {
                        whiteHostList = model.whiteHostLists;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.e(TAG, "updateConfig:%s", SafeCollections.getMessage(e));
        }
    }

    private void updateH3HostConfig(String configJson, boolean isInit) {
        // A null or empty config is ignored, so clearing the config keeps the previous host set
        // rather than emptying it.
        if (configJson == null || configJson.isEmpty()) {
            return;
        }
        try {
            Logger2.i(TAG, "updateConfigH3Host:%s, init:%s", configJson, isInit);
            List<String> newHosts = JSONFormatUtils.fromJson2List(configJson, String.class);
            if (newHosts != null) {
                synchronized (mLock) {
                    // A new set is swapped in rather than the old one changed, so readers under
                    // mLock see either the old or the new list whole.
                    h3Hosts = new HashSet(newHosts);
                }
            }
        } catch (Throwable th) {
            Logger2.e(TAG, "updateConfigH3Host:%s", SafeCollections.getMessage(th));
        }
    }

    public boolean isH3Host(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }

        boolean result;
        synchronized (mLock) {
            result = h3Hosts != null && h3Hosts.contains(host);
        }

        // HTTP/3 needs both the AB flag and host membership. It does not consult isPnetActive, so
        // a downgrade does not change this answer.
        return enablePnetH3 && result;
    }
}
