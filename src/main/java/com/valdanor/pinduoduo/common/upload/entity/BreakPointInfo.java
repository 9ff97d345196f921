package com.valdanor.pinduoduo.common.upload.entity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What a split upload needs to resume: the host and split sign of its init, and the parts sent.
 */
public class BreakPointInfo {
    private String endpoint;
    private String sign;
    private long createTime;
    private boolean parallel;
    private int uploadedPartIndex;
    private Set<Integer> uploadedParts = new CopyOnWriteArraySet<>();
    private long fileSize;
    private long lastModified;
    private boolean finished;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public int getUploadedPartIndex() {
        return uploadedPartIndex;
    }

    public void setUploadedPartIndex(int uploadedPartIndex) {
        this.uploadedPartIndex = uploadedPartIndex;
    }

    public void setUploadedParts(Set<Integer> uploadedParts) {
        this.uploadedParts = uploadedParts;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
