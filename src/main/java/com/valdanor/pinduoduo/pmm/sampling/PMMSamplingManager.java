/*
 * Decides whether a report event of a given type and id is sampled, and with what weight. The
 * singleton loads the sampling JSON from the config service when it is built and swaps in each
 * changed version. It maps a type code to its config section. A decision chains the type's global
 * rate, a caller-supplied rate for type 400, and the id's own rate with its strategy. The returned
 * weight is the product of the rounded reciprocals of the rates applied. Cold-start-only ids are
 * decided once at startup and then served from a cache.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PMMSamplingManager {
    /**
     * Set from the holder class, whose static initializer runs the constructor once.
     */
    private static PMMSamplingManager instance;
    /**
     * Keyed by type#id and filled only from the cold-start lists during init. Nothing in this
     * class removes entries, so those ids keep their first decision for the life of the process.
     */
    private final Map<String, Pair<Boolean, Integer>> sampleCache = new ConcurrentHashMap<>();
    private PMMSamplingConfig samplingConfig;
    private boolean closeSampling; // 是否关闭采样

    private PMMSamplingManager() {
        init();
    }

    public static PMMSamplingManager getInstance() {
        if (instance == null) {
            instance = PMMSamplingManager.InstanceHolder.INSTANCE;
        }
        return instance;
    }

    private void init() {
        String configuration = ConfigServiceProxy.getInstance().getConfiguration("pmm.pmm-metric-sampling", "");
        parseSamplingConfig(configuration, "init");
        // Later changes replace samplingConfig but do not rebuild the cold-start cache, because
        // only the "init" opportunity calls parseColdStartOnlyConfigs.
        ConfigServiceProxy.getInstance().registerListener("pmm.pmm-metric-sampling", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (SafeCollections.equals("pmm.pmm-metric-sampling", (Object) key)) {
                    String configuration = ConfigServiceProxy.getInstance().getConfiguration("pmm.pmm-metric-sampling", "");
                    parseSamplingConfig(configuration, "onConfigChanged");
                }
            }
        });

        // Computed once here. When any of these flags holds, isPMMInSampling reports every event
        // as sampled with weight 1.
        closeSampling = AppBuildConfig.debugMode || PMMReport.getInstance().isBackgroundAllowed();
        closeSampling = closeSampling || AbTestManager.getAbTest().isFlowControl("ab_pmm_ignore_sampling_5700", false) || PMMReport.getInstance().getCallback().isSamplingIgnored();
        Logger2.info("PddReport.PMMSamplingManager", "init, isCloseSampling: %b", closeSampling);
    }

    private void parseSamplingConfig(String samplingConfigStr, String opportunity) {
        try {
            Logger2.info("PddReport.PMMSamplingManager", "parsePMMSamplingConfig, samplingConfigStr: %s, opportunity: %s", samplingConfigStr, opportunity);
            PMMSamplingConfig config = JSONFormatUtils.fromJson(samplingConfigStr, PMMSamplingConfig.class);
            // An empty or unparsable string leaves the config loaded earlier in place.
            if (config == null) {
                return;
            }
            samplingConfig = config;
            if ("init".equals(opportunity)) {
                parseColdStartOnlyConfigs();
            }
        } catch (Throwable e) {
            Logger2.error("PddReport.PMMSamplingManager", "parsePMMSamplingConfig throw " + e);
        }
    }

    /**
     * Only types 100, 200, 201 and 400 read coldStartOnlyList; the list in other sections is
     * ignored.
     */
    private void parseColdStartOnlyConfigs() {
        loadColdStartOnly("100");
        loadColdStartOnly("200");
        loadColdStartOnly("201");
        loadColdStartOnly("400");

        Logger2.info("PddReport.PMMSamplingManager", "parseColdStartOnlyConfig: " + sampleCache);
    }

    private void loadColdStartOnly(String type) {
        PMMModelConfig typeConfig = getConfigByType(type);
        if (typeConfig == null) {
            return;
        }
        List<String> coldStartOnlyList = typeConfig.getColdStartOnlyList();
        if (EmptyCheck.isEmpty(coldStartOnlyList)) {
            return;
        }

        Iterator iterator = SafeCollections.iterator(coldStartOnlyList);
        while (iterator.hasNext()) {
            String samplingId = (String) iterator.next();
            // Passing 10000 as the caller rate means type 400 applies no extra custom cut to
            // cold-start ids.
            Pair<Boolean, Integer> pair = computeSamplingResult(type, samplingId, 10000);
            String samplingKey = buildSamplingKey(type, samplingId);
            SafeCollections.put(sampleCache, samplingKey, pair);
        }
    }

    /**
     * Returns (sampled, weight). An empty id yields (false, 0), and a closed sampler or any
     * exception yields (true, 1).
     */
    public Pair<Boolean, Integer> isPMMInSampling(String type, String samplingId, int sampling) {
        try {
            if (TextUtils.isEmpty(samplingId)) {
                return new Pair(false, 0);
            }
            if (closeSampling) {
                return new Pair(true, 1);
            }

            // The cache is checked before the sampling argument is used, so that argument has no
            // effect for a cold-start id.
            String samplingKey = buildSamplingKey(type, samplingId);
            Pair<Boolean, Integer> samplingResult = SafeCollections.get(sampleCache, samplingKey);
            if (samplingResult != null) {
                return samplingResult;
            }

            return computeSamplingResult(type, samplingId, sampling);
        } catch (Exception e) {
            Logger2.error("PddReport.PMMSamplingManager", "isPMMInSampling throw e, type: %s, id: %s", type, samplingId);
            return new Pair<>(true, 1);
        }
    }

    private Pair<Boolean, Integer> computeSamplingResult(String type, String samplingId, int customSampling) {
        int globalWeight = 1;
        int customWeight = 1;
        PMMModelConfig typeConfig = getConfigByType(type);
        // A type with no config section, which includes unknown type codes, is sampled with weight
        // 1.
        if (typeConfig == null) {
            return new Pair<>(true, 1);
        }

        boolean isIgnoreGlobalSampling = typeConfig.isIgnoreGlobalSampling(samplingId);
        if (!isIgnoreGlobalSampling) {
            // type纬度全局采样率
            int globalSamplingRate = typeConfig.getGlobalSamplingRate();
            if (globalSamplingRate == 0) {
                return new Pair(false, 0);
            }
            // Example: a global rate of 2500 gives round(10000 / 2500) = 4. The global draw uses
            // scope "global", so it is independent of the per-id draw.
            globalWeight = Math.round(10000f / globalSamplingRate);
            if (!SamplingUtil.isSampledByGlobal(globalSamplingRate)) {
                return new Pair(false, globalWeight * customWeight);
            }
        }

        // 自定义type，用户自定义设置采样率，只在此处使用customSampling
        if (SafeCollections.equals("400", (Object) type) && customSampling >= 0 && customSampling <= 10000) {
            // Only type 400 uses the caller rate, and only within 0-10000; values out of that
            // range are ignored. A failed custom draw returns weight 0, unlike the global failure
            // above.
            if (customSampling == 0 || !SamplingUtil.isSampledByCustom(customSampling)) {
                return new Pair<>(false, 0);
            }
            customWeight = Math.round(10000f / customSampling);
        }

        // id配置特定采样率
        int specificSamplingRate = typeConfig.getSamplingRate(samplingId);
        // Zero means never sampled, and returning here keeps the weight division below from
        // dividing by zero.
        if (specificSamplingRate == 0) {
            return new Pair<>(false, globalWeight);
        }

        // id配置采样策略
        SamplingStrategy strategy = typeConfig.getSamplingStrategyParams(samplingId);
        if (strategy == null) {
            // 当id没有配置采样策略时，尝试获取type的默认采样策略
            strategy = typeConfig.getSamplingStrategyParams("default");
        }

        boolean isSampled = true;
        // With no id strategy and no default strategy, the draw hashes the pid with the current
        // day, so a device keeps one result for the whole day.
        if (strategy == null) {
            // type没有配置采样策略时，按照 pid + 当天日期采样
            isSampled = SamplingUtil.isSampledByDevice(specificSamplingRate);
        } else {
            // "random" draws afresh on each call. Any other strategyType uses the salted hash with
            // the strategy's scope, salt and date pattern.
            if (SafeCollections.equals("random", (Object) strategy.strategyType)) {
                isSampled = SamplingUtil.isRandomSampled(specificSamplingRate);
            } else {
                isSampled = SamplingUtil.isSampled(specificSamplingRate, strategy.scope, strategy.salt, strategy.datePattern);
            }
        }

        // Example: global 5000, type-400 caller rate 2000 and id rate 2500 give 2 * 5 * 4 = 40.
        int finalWeight = globalWeight * customWeight * Math.round(10000f / specificSamplingRate);
        return new Pair(isSampled, finalWeight);
    }

    private String buildSamplingKey(String type, String samplingId) {
        return type + "#" + samplingId;
    }

    private PMMModelConfig getConfigByType(String type) {
        // Read once into a local, so the null check and the switch see the same config object.
        PMMSamplingConfig config = this.samplingConfig;
        if (config == null) {
            return null;
        }

        switch (type) {
            case "100":
                return config.getApiConfig();
            case "200":
                return config.getAppPageConfig();
            case "201":
                return config.getWebPageConfig();
            case "300":
                return config.getPicResConfig();
            case "301":
                return config.getFileResConfig();
            case "302":
                return config.getVideoResConfig();
            case "400":
                return config.getDefinedConfig();
            case "500":
                return config.getApiErrorConfig();
            case "501":
                return config.getResourceErrorConfig();
            case "502":
                return config.getCustomErrorConfig();
            case "600":
                return config.getFrontLogConfig();
            case "CONN_ACCESS":
                return config.getConnAccessConfig();
            default:
                return null;
        }
    }

    /**
     * Lazy holder: INSTANCE is created, and init runs, when getInstance first touches this class.
     */
    private static class InstanceHolder {
        static final PMMSamplingManager INSTANCE = new PMMSamplingManager();
    }
}
