/*
 * Maps resource sampling ids to rates by trying each configured key in turn, either as a substring
 * or as a full regular expression. The first key in the map's iteration order that matches
 * supplies the rate. No match, or an exception such as an invalid regex, gives the default rate.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 静态资源采样配置
public class ResourceSamplingConfig extends PMMModelConfig {
    @SerializedName("config")
    Map<String, ResourceSamplingRule> configs;
    @SerializedName("strategyConfig")
    private Map<String, SamplingStrategy> strategies;

    @Override
    public int getSamplingRate(String samplingId) {
        try {
            if (configs != null) {
                Set<String> regexPaths = configs.keySet();
                for (String regex : regexPaths) {
                    ResourceSamplingRule rule = SafeCollections.get(configs, regex);
                    if (rule == null) {
                        continue;
                    }
                    // Type 0: the key only has to appear somewhere in the id, so "/img/" matches
                    // "a/img/b.png".
                    if (rule.type == 0) {
                        // 普通匹配
                        if (samplingId.contains(regex)) {
                            return rule.sampling;
                        }
                    } else if (rule.type == 1) {
                        // 正则
                        Pattern pattern = Pattern.compile(regex);
                        // Type 1: matches() requires the whole id to fit the key's pattern, which
                        // is compiled anew on every call. Rules with any other type value match
                        // nothing.
                        Matcher matcher = pattern.matcher(samplingId);
                        if (matcher.matches()) {
                            return rule.sampling;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("ResourceSamplingConfig", "getSamplingRate throw:%s, id:%s", e, samplingId);
        }

        return getDefaultSamplingRate();
    }

    /**
     * Strategies are looked up by the exact id, not matched the way rates are.
     */
    @Override
    public SamplingStrategy getSamplingStrategyParams(String pageId) {
        if (strategies != null && strategies.containsKey(pageId)) {
            return SafeCollections.get(strategies, pageId);
        }

        return null;
    }

    // type: 0普通匹配，1正则
    static class ResourceSamplingRule {
        /**
         * Fields absent from the JSON stay 0. A rule without type is a substring match, and one
         * without sampling stops sampling for every id it matches.
         */
        @SerializedName("type")
        int type;
        @SerializedName("sampling")
        int sampling;
    }
}
