package com.valdanor.pinduoduo.arch.vita.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one fetch asked for a set of components: the business types that asked, whether to
 * download at once, when it was asked, whether a background download is allowed, and the
 * download priority. Merged per component when several fetches wait together.
 */
public class FetchCompInfo {
    private final String bizType;
    private final Set<String> bizTypes = new LinkedHashSet<>();
    private final boolean downloadImmediately;
    private final long startTime;
    private boolean allowBackgroundDownload;
    private int downloadPriority;

    public FetchCompInfo(String bizType, boolean downloadImmediately, long startTime,
                         boolean allowBackgroundDownload, int downloadPriority) {
        this.bizType = bizType;
        this.downloadImmediately = downloadImmediately;
        this.startTime = startTime;
        this.allowBackgroundDownload = allowBackgroundDownload;
        this.downloadPriority = downloadPriority;
        addBizType(bizType);
    }

    public String getBizType() {
        return bizType;
    }

    public Set<String> getBizTypes() {
        return bizTypes;
    }

    public void addBizType(String type) {
        if (type != null) {
            bizTypes.add(type);
        }
    }

    public boolean isDownloadImmediately() {
        return downloadImmediately;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isAllowBackgroundDownload() {
        return allowBackgroundDownload;
    }

    public void setAllowBackgroundDownload(boolean allowBackgroundDownload) {
        this.allowBackgroundDownload = allowBackgroundDownload;
    }

    public int getDownloadPriority() {
        return downloadPriority;
    }

    public void setDownloadPriority(int downloadPriority) {
        this.downloadPriority = downloadPriority;
    }
}
