package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

/**
 * A wall-clock interval in milliseconds.
 */
public class StartAndEndTime {
    @SerializedName("start")
    public long startTime;
    @SerializedName("end")
    public long endTime;

    public StartAndEndTime(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
