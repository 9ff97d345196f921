/*
 * Version interval deserialized by Gson; fields missing from the JSON keep the 0.0.0 and
 * 999.999.999 defaults, because Gson builds the object through its no-argument constructor.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;

/**
 * 版本范围
 * <p>
 * 可配置最大最小版本
 */
public class VersionRange {
    @SerializedName("min_version")
    private String minVersion = "0.0.0";
    @SerializedName("max_version")
    private String maxVersion = "999.999.999";

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public boolean contains(String version) {
        // True when isAtLeastVersion(version, min) and isAtLeastVersion(max, version) both hold;
        // e.g. with the defaults, 5.2.0 is contained.
        return VersionUtils2.isAtLeastVersion(version, getMinVersion()) &&
                VersionUtils2.isAtLeastVersion(getMaxVersion(), version);
    }

    @Override
    public String toString() {
        return "VersionRange{" +
                "minVersion='" + minVersion + '\'' +
                ", maxVersion='" + maxVersion + '\'' +
                '}';
    }
}
