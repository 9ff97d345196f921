package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetryInfo {
    @SerializedName("retry_threshold")
    private int retryThreshold;

    @SerializedName("specific_retry_info")
    private List<SpecialRetryInfo> specialRetryInfoList;

    public int getRetryThreshold() {
        return retryThreshold;
    }

    public List<SpecialRetryInfo> getSpecialRetryInfoList() {
        return specialRetryInfoList;
    }
}
