package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

/**
 * How one sampling id is sampled: "random" draws per record; otherwise the draw is fixed by the
 * scope, the salt and the date pattern, so one device stays in or out for the period.
 */
public class SamplingStrategy {
    @SerializedName("strategyType")
    public String strategyType;
    @SerializedName("scope")
    public String scope;
    @SerializedName("salt")
    public String salt;
    @SerializedName("datePattern")
    public String datePattern;
}
