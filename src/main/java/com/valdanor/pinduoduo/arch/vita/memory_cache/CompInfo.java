package com.valdanor.pinduoduo.arch.vita.memory_cache;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the memory cache config: a component, and the AB key that must be on for it (none
 * means always).
 */
public class CompInfo {
    @SerializedName("comp_id")
    private String compId;
    @SerializedName("exp_key")
    private String expKey;

    public String getCompId() {
        return compId;
    }

    public String getExpKey() {
        return expKey;
    }

    @Override
    public String toString() {
        return "CompInfo{compId='" + compId + "', expKey='" + expKey + "'}";
    }
}
