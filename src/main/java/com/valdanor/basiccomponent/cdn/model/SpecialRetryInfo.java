package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A retry threshold for some domains on one platform (1 and 3 apply to this app).
 */
public class SpecialRetryInfo {
    @SerializedName("domain_list")
    private List<String> domainList;

    @SerializedName("retry_threshold")
    private int retryThreshold;

    @SerializedName("platform")
    private int platform;

    public List<String> getDomainList() {
        return domainList;
    }

    public int getRetryThreshold() {
        return retryThreshold;
    }

    public int getPlatform() {
        return platform;
    }
}
