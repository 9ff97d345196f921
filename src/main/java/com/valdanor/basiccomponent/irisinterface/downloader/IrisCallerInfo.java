/*
 * Describes one download task in the form CallerManager.getCallerInfo and
 * DownloadCaller.getCallerInfo return it, which IrisDownloadService.getIrisCallerInfo hands to
 * callers looking up a task by id. A Builder collects the values without any checks, and build()
 * copies them into final fields. Unset strings come out as null and unset numbers as 0.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public class IrisCallerInfo {

    private final String id;
    private final String url;
    private final String filePath;
    private final String fileName;
    private final String appData;
    private final String extraInfo;
    private final int status;
    private final long currentBytes;
    private final long totalBytes;
    private final long lastModification;

    /**
     * A plain field copy with no validation, so id, url or filePath may be null when the producer
     * skipped their setters.
     */
    private IrisCallerInfo(Builder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.filePath = builder.filePath;
        this.fileName = builder.fileName;
        this.appData = builder.appData;
        this.extraInfo = builder.extraInfo;
        this.status = builder.status;
        this.currentBytes = builder.currentBytes;
        this.totalBytes = builder.totalBytes;
        this.lastModification = builder.lastModification;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAppData() {
        return appData;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getLastModification() {
        return lastModification;
    }

    /**
     * Prints every field, including fileName, extraInfo and currentBytes, which no getter returns.
     * The id is printed without quotes, unlike the other strings, and a null field appears as the
     * word null.
     */
    @Override
    public String toString() {
        return "IrisCallerInfo{" +
                "id=" + id +
                ", status=" + status +
                ", url='" + url + '\'' +
                ", filepath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", appData='" + appData + '\'' +
                ", currentBytes=" + currentBytes +
                ", totalBytes=" + totalBytes +
                ", lastModification=" + lastModification +
                '}';
    }

    public static final class Builder {
        private String id;
        private String url;
        private String filePath;
        private String fileName;
        private String appData;
        private String extraInfo;
        private int status;
        private long currentBytes;
        private long totalBytes;
        private long lastModification;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setAppData(String appData) {
            this.appData = appData;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setCurrentBytes(long currentBytes) {
            this.currentBytes = currentBytes;
            return this;
        }

        public Builder setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
            return this;
        }

        public Builder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        /**
         * Each call produces a new info object from the builder's current values, so one builder
         * can be reused to take several snapshots.
         */
        public IrisCallerInfo build() {
            return new IrisCallerInfo(this);
        }
    }
}
