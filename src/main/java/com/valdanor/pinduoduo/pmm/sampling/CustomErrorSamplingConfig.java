/*
 * Resolves sampling rates and strategies for custom errors whose sampling id has the form
 * errorName#errorCode. Each lookup splits the id at the first '#' and finds the entry for the
 * error name. A value for that error code wins over the entry's general value. Any exception, such
 * as an id without '#', is logged and yields the inherited default rate or a null strategy. The
 * global-sampling ignore list is matched against the error name only.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.List;
import java.util.Map;

// 自定义错误采样配置
public class CustomErrorSamplingConfig extends PMMModelConfig {
    /**
     * Keyed by error name; each rule may carry rates for specific codes and one rate for all other
     * codes.
     */
    @SerializedName("config")
    Map<String, CustomSamplingRule> configs;
    @SerializedName("strategyConfig")
    Map<String, CustomStrategyConfig>  strategyConfigs;

    @Override
    public int getSamplingRate(String samplingId) {
        try {
            // Example: "netErr#404" gives errorName "netErr" and errorCode "404". Without a '#',
            // indexOf is -1 and substring(0, -1) throws into the catch below.
            String errorName = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (configs != null && configs.containsKey(errorName)) {
                CustomSamplingRule samplingRule = SafeCollections.get(configs, errorName);
                Map<String, Integer> errorCodeRate = samplingRule.errorCodes;
                // Lookup order is the code's own rate, then the rule's sampling, then the default
                // rate after the try.
                if (errorCodeRate != null && errorCodeRate.containsKey(errorCode)) {
                    return SafeCollections.get(errorCodeRate, errorCode);
                }

                if (samplingRule.sampling != null) {
                    return samplingRule.sampling;
                }
            }
        } catch (Throwable e) {
            Logger2.error("CustomErrorSamplingConfig", "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
        }

        return getDefaultSamplingRate();
    }

    @Override
    public SamplingStrategy getSamplingStrategyParams(String samplingId) {
        try {
            // The literal id "default", which the manager passes when an id has no strategy,
            // returns the defaultStrategy of the entry keyed "default" and is not split at '#'.
            if ("default".equals(samplingId)) {
                if (strategyConfigs != null) {
                    CustomStrategyConfig customStrategyConfig = SafeCollections.get(strategyConfigs, "default");
                    if (customStrategyConfig != null) {
                        return customStrategyConfig.defaultStrategy;
                    }
                }
                return null;
            }

            String errorName = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (strategyConfigs != null && strategyConfigs.containsKey(errorName)) {
                CustomStrategyConfig strategyConfig = SafeCollections.get(strategyConfigs, errorName);
                Map<String, SamplingStrategy> errorCodeStrategies = strategyConfig.errorCodeStrategies;
                if (errorCodeStrategies != null && errorCodeStrategies.containsKey(errorCode)) {
                    return SafeCollections.get(errorCodeStrategies, errorCode);
                } else {
                    // A known error name always returns here; this defaultStrategy may itself be
                    // null.
                    return strategyConfig.defaultStrategy;
                }
            }
        } catch (Throwable e) {
            Logger2.error("CustomErrorSamplingConfig", "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
        }

        return null;
    }

    @Override
    public boolean isIgnoreGlobalSampling(String samplingId) {
        try {
            List<String> ignoreGlobalList = getIgnoreGlobalList();
            String errorName = samplingId.substring(0, samplingId.indexOf("#"));
            return !EmptyCheck.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(errorName);
        } catch (Throwable e) {
            Logger2.error("CustomErrorSamplingConfig", "isIgnoreGlobalSampling throw:%s, samplingId:%s", e.toString(), samplingId);
        }

        return false;
    }

    /**
     * sampling is boxed, so a value absent from the JSON stays null and is told apart from 0.
     */
    static class CustomSamplingRule {
        // 按错误码配置的采样率
        @SerializedName("errorCodes")
        private Map<String, Integer> errorCodes;
        // 自定义错误采样率
        @SerializedName("sampling")
        private Integer sampling;
    }

    static class CustomStrategyConfig {
        // 按错误码配置的采样策略
        @SerializedName("errorCodes")
        private Map<String, SamplingStrategy> errorCodeStrategies;
        // 自定义错误默认采样策略
        @SerializedName("default")
        private SamplingStrategy defaultStrategy;
    }
}
