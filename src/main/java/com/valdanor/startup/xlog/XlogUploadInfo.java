/*
 * Data carrier for one xlog upload. It is filled either by XlogUtil.generateUploadInfo or by
 * GsonUtil2 from a push message body. getUuid returns a new random value on each call while uuid
 * is empty, so a caller should read it once.
 */
package com.valdanor.startup.xlog;

import android.text.TextUtils;

import java.util.UUID;

public class XlogUploadInfo {
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }

    /**
     * logLevel and log_level are separate fields with separate accessors, so setting one leaves
     * the other unchanged. generateUploadInfo sets only log_level.
     */
    private String logLevel;

    private String uuid;
    private String userId;
    private String date;

    private String log_level;

    public String getPddid() {
        return pddid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLog_level(String log_level) {
        this.log_level = log_level;
    }

    public void setPddid(String pddid) {
        this.pddid = pddid;
    }

    private String pddid;

    private long timestamp;

    public long getTimestamp() { return timestamp; }

    /**
     * With an empty or null uuid, two calls return two different values. XlogUploadManager.upload
     * reads it once and reuses the result.
     */
    public String getUuid() {
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            return UUID.randomUUID().toString();
        }
    }

    public String getUserId() { return userId; }

    public String getDate() {
        return date;
    }

    public String getLog_level() {
        return this.log_level;
    }

    public String getLogLevel() {
        return logLevel;
    }
}
