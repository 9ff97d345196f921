package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

/**
 * CPU time the process got between two freeze checks.
 */
public class ProcessCpuUsage {
    @SerializedName("start")
    public long startTime;
    @SerializedName("end")
    public long endTime;
    /**
     * Process CPU milliseconds used in the interval.
     */
    @SerializedName("schedule")
    public long schedule;

    public ProcessCpuUsage(long startTime, long endTime, long schedule) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.schedule = schedule;
    }
}
