package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Tracking rules of one experiment key (config ab_center.new_report_config): which events and
 * reports carry its tag, and when auto tracking reports it.
 */
public class AbExpTrackConfigModel {
    @SerializedName("exp_id")
    private String expId;
    @SerializedName("key")
    private String key;
    @SerializedName("match_log")
    private List<ABExpTrackModel> matchLogList;
    @SerializedName("related_flag")
    private List<String> relatedFlag;
    @SerializedName("track_type")
    private int trackType;
    @SerializedName("frequency")
    private int frequency;
    @SerializedName("manual_track")
    private int manualTrack;
    @SerializedName("pmm")
    private List<KeyValue> pmmList;
    @SerializedName("cmt")
    private List<KeyValue> cmtList;
    @SerializedName("pmm_error")
    private List<KeyValue> pmmErrorList;
    @SerializedName("report_strategy")
    private List<ReportStrategy> reportStrategy;

    public void setExpId(String expId) {
        this.expId = expId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ABExpTrackModel> getMatchLogList() {
        return matchLogList;
    }

    public void setMatchLogList(List<ABExpTrackModel> matchLogList) {
        this.matchLogList = matchLogList;
    }

    public List<String> getRelatedFlag() {
        return relatedFlag;
    }

    public void setRelatedFlag(List<String> relatedFlag) {
        this.relatedFlag = relatedFlag;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getManualTrack() {
        return manualTrack;
    }

    public void setManualTrack(int manualTrack) {
        this.manualTrack = manualTrack;
    }

    public List<KeyValue> getPmmList() {
        return pmmList;
    }

    public void setPmmList(List<KeyValue> pmmList) {
        this.pmmList = pmmList;
    }

    public void setCmtList(List<KeyValue> cmtList) {
        this.cmtList = cmtList;
    }

    public List<KeyValue> getPmmErrorList() {
        return pmmErrorList;
    }

    public void setPmmErrorList(List<KeyValue> pmmErrorList) {
        this.pmmErrorList = pmmErrorList;
    }

    public List<ReportStrategy> getReportStrategy() {
        return reportStrategy;
    }

    public void setReportStrategy(List<ReportStrategy> reportStrategy) {
        this.reportStrategy = reportStrategy;
    }

    /**
     * Report dimensions (by group id) whose values mark a report as related to the experiment.
     */
    public static class KeyValue {
        @SerializedName("group_id")
        private long groupId;
        @SerializedName("key_vals")
        private Map<String, List<String>> keyValues;

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public Map<String, List<String>> getKeyValues() {
            return keyValues;
        }

        public void setKeyValues(Map<String, List<String>> keyValues) {
            this.keyValues = keyValues;
        }
    }

    /**
     * Delays the auto-track report of the listed variant ids during the listed hours.
     */
    public static class ReportStrategy {
        @SerializedName("vids")
        private int[] vids;
        @SerializedName("times")
        private int[] times;
        @SerializedName("delay")
        private int delay;

        public int[] getVids() {
            return vids;
        }

        public void setVids(int[] vids) {
            this.vids = vids;
        }

        public int[] getTimes() {
            return times;
        }

        public void setTimes(int[] times) {
            this.times = times;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }
    }
}
