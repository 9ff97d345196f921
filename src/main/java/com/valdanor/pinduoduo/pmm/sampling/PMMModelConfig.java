/*
 * Holds the settings shared by every sampling type and declares the two per-id lookups that each
 * type implements. Rates use a 0-10000 scale. An absent default or global rate reads as 10000,
 * which means full sampling.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.List;

// 通用采样配置模型，包含全局采样、统一采样配置，以及统一采样策略配置
public abstract class PMMModelConfig {
    /**
     * Rate used when a subclass has no specific rate for an id; it uses the same 0-10000 scale as
     * the global rate.
     */
    @SerializedName("default")
    private Integer defaultSamplingRate;
    // 全局采样率，指总入口的采样，取值范围为0-10000，0表示不采样，10000表示100%采样
    @SerializedName("global")
    private Integer globalSamplingRate;
    // 忽略 全局采样 的 ID 列表
    @SerializedName("ignoreGlobalList")
    private List<String> ignoreGlobalList;
    // 冷启动只触发一次的 ID 列表
    @SerializedName("coldStartOnlyList")
    private List<String> coldStartOnlyList;

    public int getDefaultSamplingRate() {
        return defaultSamplingRate == null ? 10000 : NullUnboxGuard.unboxInteger(defaultSamplingRate);
    }

    public int getGlobalSamplingRate() {
        return globalSamplingRate == null ? 10000 : NullUnboxGuard.unboxInteger(globalSamplingRate);
    }

    public List<String> getIgnoreGlobalList() {
        return ignoreGlobalList;
    }

    public List<String> getColdStartOnlyList() {
        return coldStartOnlyList;
    }

    // ID 在忽略列表中时跳过全局采样
    public boolean isIgnoreGlobalSampling(String samplingId) {
        return !EmptyCheck.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(samplingId);
    }

    /**
     * Returns a rate on the 0-10000 scale; the manager treats 0 as never sampled.
     */
    public abstract int getSamplingRate(String samplingId);

    /**
     * Null means the id has no strategy; the manager then asks again with "default".
     */
    public abstract SamplingStrategy getSamplingStrategyParams(String samplingId);

}
