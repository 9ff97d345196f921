/*
 * Supplies per-id sampling rates and strategies for the types that use exact id keys, reading two
 * maps filled from the JSON "config" and "strategyConfig" objects. An id missing from the rate map
 * gets the inherited default rate. An id missing from the strategy map gets null, and the manager
 * then retries with "default".
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;

public class CommonSamplingConfig extends PMMModelConfig {
    @SerializedName("config")
    private Map<String, Integer> configs;
    @SerializedName("strategyConfig")
    private Map<String, SamplingStrategy> strategies;

    @Override
    public int getSamplingRate(String samplingId) {
        if (configs != null && configs.containsKey(samplingId)) {
            return NullUnboxGuard.unboxInteger(SafeCollections.get(configs, samplingId));
        }

        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategy getSamplingStrategyParams(String samplingId) {
        if (strategies != null && strategies.containsKey(samplingId)) {
            return SafeCollections.get(strategies, samplingId);
        }

        return null;
    }
}
