/*
 * Holds one component's version rules, deserialized with Gson, and decides whether a given
 * component version may be used on a given app version. Both maps start empty, so a component
 * without rules is compatible; isCompatible applies the specific-version rule first and then each
 * minimum-version rule.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * 组件App版本控制
 * <p>
 * 包含黑白名单功能
 */
public class CompVersionControl {
    // 组件仅允许在指定版本的应用下生效
    @SerializedName("specific_app_version")
    private Map<String, VersionRange> specificAppVersionMap = new HashMap<>();
    // 应用版本区间对应的组件最低版本
    @SerializedName("min_comp_version")
    private Map<String, VersionRange> minCompVersionMap = new HashMap<>();

    public Map<String, VersionRange> getMinCompVersionMap() {
        return minCompVersionMap;
    }

    public Map<String, VersionRange> getSpecificAppVersionMap() {
        return specificAppVersionMap;
    }

    public boolean isCompatible(String compVersion, String appVersion) {
        // 1. specific 仅允许指定区间
        VersionRange specificRange = SafeCollections.get(getSpecificAppVersionMap(), compVersion);
        // Keyed by component version: a listed version is rejected when the app version falls
        // outside its range, and an unlisted version passes this step.
        if (specificRange != null && !specificRange.contains(appVersion)) {
            return false;
        }
        // 2. min 低于区间不允许(不用额外判断versionName)
        for (Map.Entry<String, VersionRange> entry : minCompVersionMap.entrySet()) {
            // Each entry pairs a component version key with an app version range; the first entry
            // whose range holds appVersion and for which isNewerVersion(compVersion, key) is true
            // causes a rejection, and null keys or ranges are skipped.
            if (entry.getValue() == null || entry.getKey() == null) {
                continue;
            }
            if (entry.getValue().contains(appVersion) && VersionUtils2.isNewerVersion(compVersion, entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "CompVersionControl{" +
                "specificAppVersionMap=" + specificAppVersionMap +
                ", minCompVersionMap=" + minCompVersionMap +
                '}';
    }
}
