/*
 * Reports the state and outcome of one download to the code that asked for it, as the response
 * type that CallerManager and IrisDownloadService pass through DownloadCallback. An implementation
 * fills a Builder without any checks, and build() copies the values into final fields. Besides
 * identifying the task and file, it carries progress sizes, status and error codes, timing splits
 * and flags describing the download's history. Header entries are copied at build time, and
 * toString renders every field as one line of text.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载结果封装
 */
public class DownloadResponse {

    /**
     * 下载任务ID
     */
    private final String id;

    /**
     * 下载URL
     */
    private final String url;

    /**
     * 文件保存路径
     */
    private final String fileSavePath;

    /**
     * 文件名
     */
    private final String fileName;

    /**
     * 自定义数据
     */
    private final String appData;

    /**
     * 下载状态
     */
    private final int status;

    /**
     * 当前已下载大小
     */
    private final long currentSize;

    /**
     * 文件总大小
     */
    private final long totalSize;

    /**
     * 文件最后修改时间
     */
    private final long lastModification;

    /**
     * 是否从断点续传获取
     */
    private final boolean fromBreakpoint;

    /**
     * 是否自动回调到UI线程
     */
    private final boolean autoCallbackToUiThread;

    /**
     * 错误信息
     */
    private final String errorMsg;

    /**
     * 当前重试次数
     */
    private final int retryCount;

    /**
     * HTTP响应码
     */
    private final int responseCode;

    /**
     * 错误码
     */
    private final int errorCode;

    /**
     * 总耗时(毫秒)
     */
    private final long totalCost;

    /**
     * post耗时(毫秒)
     */
    private final long postCost;

    /**
     * 排队耗时(毫秒)
     */
    private final long queueCost;

    /**
     * 实际下载耗时(毫秒)
     */
    private final long downloadCost;

    /**
     * 是否曾经暂停过
     */
    private final boolean everBeenPaused;

    /**
     * 是否曾经中断过
     */
    private final boolean everBeenInterrupted;

    /**
     * 是否来自缓存文件
     */
    private final boolean fromCacheFile;

    /**
     * 实际使用的URL（可能与原始URL不同）
     */
    private final String innerRealUseUrl;

    /**
     * Starts empty and is only filled in the constructor. It is never null, even when the builder
     * had no headers, so callers can iterate it without a null check.
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Copies each builder field. The header map is the one step with a guard, because
     * Builder.headers starts as null and stays null unless setHeaders is called. With a builder
     * map of two entries, the response ends up with its own map holding those two entries; with
     * null, it keeps an empty map.
     */
    private DownloadResponse(Builder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.fileSavePath = builder.fileSavePath;
        this.fileName = builder.fileName;
        this.appData = builder.appData;
        this.status = builder.status;
        this.currentSize = builder.currentSize;
        this.totalSize = builder.totalSize;
        this.lastModification = builder.lastModification;
        this.fromBreakpoint = builder.fromBreakpoint;
        this.autoCallbackToUiThread = builder.autoCallbackToUiThread;
        this.errorMsg = builder.errorMsg;
        this.retryCount = builder.retryCount;
        this.responseCode = builder.responseCode;
        this.errorCode = builder.errorCode;
        this.totalCost = builder.totalCost;
        this.postCost = builder.postCost;
        this.queueCost = builder.queueCost;
        this.downloadCost = builder.downloadCost;
        this.everBeenPaused = builder.everBeenPaused;
        this.everBeenInterrupted = builder.everBeenInterrupted;
        this.fromCacheFile = builder.fromCacheFile;
        this.innerRealUseUrl = builder.innerRealUseUrl;
        if (builder.headers != null) this.headers.putAll(builder.headers);
    }

    public String getId() { return id; }

    public String getUrl() { return url; }

    public String getFileSavePath() { return fileSavePath; }

    public String getAppData() { return appData; }

    public int getStatus() {
        return status;
    }

    /**
     * Both sizes are returned as set. Nothing here checks that currentSize stays within totalSize,
     * and an unset builder leaves each at 0.
     */
    public long getCurrentSize() { return currentSize; }

    public long getTotalSize() { return totalSize; }

    public boolean isFromBreakpoint() {
        return fromBreakpoint; }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Each cost is returned as supplied. The builder does not derive totalCost from queueCost and
     * downloadCost, so each keeps whatever the producer set, 0 by default.
     */
    public long getTotalCost() { return totalCost; }

    public long getDownloadCost() { return downloadCost; }

    public long getQueueCost() { return queueCost; }

    public boolean isEverBeenPaused() { return everBeenPaused; }

    public boolean isEverBeenInterrupted() { return everBeenInterrupted; }

    public boolean isFromCacheFile() { return fromCacheFile; }

    /**
     * Empty string when never set, unlike most other builder string fields, which default to null.
     */
    public String getInnerRealUseUrl() { return innerRealUseUrl; }

    /**
     * Returns the response's own map, so entries put into it are seen by every other holder of
     * this response.
     */
    public Map<String, String> getHeaders() { return headers; }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, so a null string field shows as the word null
        // and the header map prints through Map.toString. This also prints fileName,
        // lastModification, postCost and the UI-thread flag, which no getter returns.
        return "DownloadResponse{" +
            "id='" + id + '\'' +
            ", url='" + url + '\'' +
            ", fileSavePath='" + fileSavePath + '\'' +
            ", fileName='" + fileName + '\'' +
            ", appData='" + appData + '\'' +
            ", status=" + status +
            ", currentSize=" + currentSize +
            ", totalSize=" + totalSize +
            ", lastModification=" + lastModification +
            ", fromBreakpoint=" + fromBreakpoint +
            ", isAutoCallbackToUIThread=" + autoCallbackToUiThread +
            ", errorMsg='" + errorMsg + '\'' +
            ", retryCount=" + retryCount +
            ", responseCode=" + responseCode +
            ", errorCode=" + errorCode +
            ", totalCost=" + totalCost +
            ", postCost=" + postCost +
            ", downloadCost=" + downloadCost +
            ", queueCost=" + queueCost +
            ", everBeenPaused=" + everBeenPaused +
            ", everBeenInterrupted=" + everBeenInterrupted +
            ", isFromCacheFile=" + fromCacheFile +
            ", innerRealUseUrl=" + innerRealUseUrl +
            ", headers=" + headers +
            '}';
    }

    /**
     * Collects response values with no validation. Only innerRealUseUrl and the cost and history
     * fields have explicit initializers, so an unset string field other than innerRealUseUrl
     * reaches the response as null, and unset numbers and flags as 0 or false.
     */
    public static final class Builder {
        private String id;
        private String url;
        private String fileSavePath;
        private String fileName;
        private String appData;
        private int status;
        private long currentSize;
        private long totalSize;
        private long lastModification;
        private boolean fromBreakpoint;
        private boolean autoCallbackToUiThread;
        private String errorMsg;
        private int retryCount;
        private int responseCode;
        private int errorCode;
        /**
         * Stays null until setHeaders is called; the response constructor treats null as no
         * headers.
         */
        private Map<String, String> headers;
        private long totalCost = 0;
        private long postCost = 0;
        private long queueCost = 0;
        private long downloadCost = 0;
        private boolean everBeenPaused = false;
        private boolean everBeenInterrupted = false;
        private boolean fromCacheFile = false;
        private String innerRealUseUrl = "";

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFileSavePath(String fileSavePath) {
            this.fileSavePath = fileSavePath;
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

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setCurrentSize(long currentSize) {
            this.currentSize = currentSize;
            return this;
        }

        public Builder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public Builder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        public Builder setFromBreakpoint(boolean fromBreakpoint) {
            this.fromBreakpoint = fromBreakpoint;
            return this;
        }

        public Builder setAutoCallbackToUiThread(boolean autoCallbackToUiThread) {
            this.autoCallbackToUiThread = autoCallbackToUiThread;
            return this;
        }

        public Builder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setTotalCost(long totalCost) {
            this.totalCost = totalCost;
            return this;
        }

        public Builder setPostCost(long postCost) {
            this.postCost = postCost;
            return this;
        }

        public Builder setQueueCost(long queueCost) {
            this.queueCost = queueCost;
            return this;
        }

        public Builder setDownloadCost(long downloadCost) {
            this.downloadCost = downloadCost;
            return this;
        }

        public Builder setEverBeenPaused(boolean everBeenPaused) {
            this.everBeenPaused = everBeenPaused;
            return this;
        }

        public Builder setEverBeenInterrupted(boolean everBeenInterrupted) {
            this.everBeenInterrupted = everBeenInterrupted;
            return this;
        }

        public Builder setFromCacheFile(boolean fromCacheFile) {
            this.fromCacheFile = fromCacheFile;
            return this;
        }

        public Builder setInnerRealUseUrl(String innerRealUseUrl) {
            this.innerRealUseUrl = innerRealUseUrl;
            return this;
        }

        /**
         * Keeps a reference to the caller's map rather than copying it. Entries added to that map
         * before build() end up in the response, while changes after build() do not, because the
         * constructor copies the entries at that point.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call creates a separate response from the current builder values. The builder can
         * be changed and built again without affecting responses already built.
         */
        public DownloadResponse build() {
            return new DownloadResponse(this);
        }
    }
}
