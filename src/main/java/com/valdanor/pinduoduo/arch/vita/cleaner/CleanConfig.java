/*
 * Holds the cleaning thresholds and tag lists that Gson reads from JSON, with each field bound to
 * a snake_case key through @SerializedName. The field initializers act as defaults: the class has
 * an implicit no-arg constructor, so Gson keeps them for any key the JSON omits. The getters
 * return the stored lists themselves, so a caller that modifies them changes this config.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CleanConfig {
    @SerializedName("file_threshold")
    private int fileThreshold = 340;
    @SerializedName("target_size")
    private long targetSize = 320;
    @SerializedName("active_days")
    private int activeDays = 30;
    @SerializedName("cold_start_times")
    private int coldStartTimes = 7;
    @SerializedName("days_without_use")
    private int daysWithoutUse = 30;
    @SerializedName("exempt_days")
    private int exemptDays = 3;
    @SerializedName("keep_tags")
    private List<String> keepTags = new ArrayList<>();
    @SerializedName("clean_tags")
    private List<String> cleanTags = new ArrayList<>();
    public long getFileThreshold() {
        return fileThreshold;
    }
    public long getTargetSize() {
        return targetSize;
    }
    public int getActiveDays() {
        return activeDays;
    }
    public int getColdStartTimes() {
        return coldStartTimes;
    }
    public int getDaysWithoutUse() {
        return daysWithoutUse;
    }
    public List<String> getCleanTags() {
        return cleanTags;
    }
    public List<String> getKeepTags() {
        return keepTags;
    }
    public int getExemptDays() {
        return exemptDays;
    }
}
