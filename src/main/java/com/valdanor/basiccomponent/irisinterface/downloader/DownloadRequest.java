/*
 * Carries the settings of one download from the code that asks for it to the download engine. A
 * caller fills a Builder, build() copies every builder field into the request's final fields, and
 * IrisDownloadService.newCaller hands the result to CallerManager.createCaller. The Builder starts
 * each field at a default, so a request built with no setters still has the OKHTTP engine, a
 * parallelism of 1, a 1000 ms progress interval and network type 2. Two setters filter their
 * input: network types outside the allowed set fall back to 2, and a custom task id is kept only
 * while its AB flag reads true.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import com.valdanor.core.abtest.AbTestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载请求参数封装
 * 使用Builder模式构建不可变的下载请求对象
 */
public class DownloadRequest {
    /**
     * 下载文件的URL地址
     */
    private final String url;

    /**
     * 文件保存的目录路径
     */
    private final String fileDir;

    /**
     * 文件名
     */
    private final String fileName;

    /**
     * 文件完整的保存路径,包含文件名和目录
     */
    private final String fileSavePath;

    /**
     * 下载优先级
     */
    private final int priority;

    /**
     * HTTP请求头
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * 文件总大小(字节)
     */
    private final long totalSize;

    /**
     * 自定义字符
     */
    private final String appData;

    /**
     * 文件的内容类型(mime type),如"image/jpeg","application/pdf"
     */
    private final String contentType;

    /**
     * 下载任务网络策略,取值 0、2、4、8
     */
    private final int networkType;

    /**
     * 是否允许使用移动网络下载
     */
    private final boolean allowMobileNetwork;

    /**
     * 是否忽略缓存
     */
    private final boolean ignoreCache;

    /**
     * 是否根据校验和验证文件
     */
    private final boolean verifyChecksum;

    /**
     * 是否使用断点续传
     */
    private final boolean useBreakpoint;

    /**
     * 下载失败时是否重试
     */
    private final boolean retryOnError;

    /**
     * 最大重试次数
     */
    private final int retryCount;

    /**
     * 是否自动重试
     */
    private final boolean autoRetry;

    /**
     * 下载过程中遇到重定向时是否允许重定向
     */
    private final boolean allowRedirect;

    /**
     * 重定向URL
     */
    private final String redirectUrl;

    /**
     * 下载所使用的引擎
     */
    private final DownloadEngine engine;

    /**
     * 自定义任务id,由业务自己控制
     */
    private final String customTaskId;

    /**
     * 下载并行数
     */
    private final int parallelism;
    /**
     * 下载过程进度回调的时间间隔，单位ms
     */
    private final int progressIntervalMs;

    /**
     * Copies the builder field by field. Headers are copied entry by entry into this request's own
     * map, so changing or reusing the builder after build() does not alter a request already
     * built. Any field the caller never set keeps the builder default; for example totalSize stays
     * -1 and fileSavePath stays the empty string.
     */
    private DownloadRequest(final Builder builder) {
        this.customTaskId = builder.customTaskId;
        this.url = builder.url;
        this.fileDir = builder.fileDir;
        this.fileName = builder.fileName;
        this.fileSavePath = builder.fileSavePath;
        this.priority = builder.priority;
        this.totalSize = builder.totalSize;
        this.headers.putAll(builder.headers);
        this.retryCount = builder.retryCount;
        this.contentType = builder.contentType;
        this.allowMobileNetwork = builder.allowMobileNetwork;
        this.ignoreCache = builder.ignoreCache;
        this.verifyChecksum = builder.verifyChecksum;
        this.appData = builder.appData;
        this.networkType = builder.networkType;
        this.useBreakpoint = builder.useBreakpoint;
        this.retryOnError = builder.retryOnError;
        this.parallelism = builder.parallelism;
        this.engine = builder.engine;
        this.redirectUrl = builder.redirectUrl;
        this.autoRetry = builder.autoRetry;
        this.allowRedirect = builder.allowRedirect;
        this.progressIntervalMs = builder.progressIntervalMs;
    }

    public String getCustomTaskId() {
        return customTaskId;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAppData() {
        return appData;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns the request's own map rather than a copy, so entries put here after build() are what
     * any later reader of this request sees.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getPriority() {
        return priority;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isAllowMobileNetwork() {
        return allowMobileNetwork;
    }

    public boolean isIgnoreCache() {
        return ignoreCache;
    }

    public boolean isVerifyChecksum() {
        return verifyChecksum;
    }

    public boolean isUseBreakpoint() {
        return useBreakpoint;
    }

    public boolean isRetryOnError() {
        return retryOnError;
    }

    public int getParallelism() {
        return parallelism;
    }

    public DownloadEngine getEngine() {
        return engine;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public boolean isAllowRedirect() {
        return allowRedirect;
    }

    public int getProgressIntervalMs() {
        return progressIntervalMs;
    }

    /**
     * 下载请求Builder
     */
    public static final class Builder {
        /**
         * String fields start as empty strings rather than null, so readers of a request built
         * without these setters get "" back.
         */
        private String fileSavePath = "";
        private String url = "";
        private String contentType = "";
        private String fileDir = "";
        private String appData = "";
        private String fileName = "";
        private int networkType = 2;
        private final Map<String, String> headers = new HashMap<>();
        private int priority = 0;

        /**
         * Has no initializer, so it starts at 0 until setRetryCount is called.
         */
        private int retryCount;
        private int parallelism = 1;
        private long totalSize = -1;
        private int progressIntervalMs = 1000;
        private boolean allowMobileNetwork = false;
        private boolean ignoreCache = false;
        private boolean verifyChecksum = false;
        private boolean useBreakpoint = false;
        private boolean retryOnError = false;
        private boolean autoRetry = false;
        private boolean allowRedirect = false;
        private String customTaskId = "";
        private DownloadEngine engine = DownloadEngine.OKHTTP;
        private String redirectUrl = "";
        /**
         * Stored as given with no range check; negative or very large values pass through
         * unchanged to the request.
         */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /*
         * Scheduling hints of the component downloads (channel, queue order, immediate or background
         * start, notification): the download engine here runs each request as it comes, so they are
         * accepted and not kept.
         */
        public Builder setChannel(String channel) {
            return this;
        }

        public Builder setOrder(int order) {
            return this;
        }

        public Builder setImmediate(boolean immediate) {
            return this;
        }

        public Builder setBackground(boolean background) {
            return this;
        }

        public Builder setEnableNotification(boolean enableNotification) {
            return this;
        }

        /**
         * Stored independently of setFileName and of the directory; the builder never joins or
         * compares them, so the caller must keep the full path and the name consistent itself.
         */
        public Builder setFileSavePath(String fileSavePath) {
            this.fileSavePath = fileSavePath;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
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

        /**
         * The flag is queried on every call. When it reads false, the id passed in is dropped and
         * the field keeps its previous value, which is the empty string unless an earlier call
         * stored one.
         */
        public Builder setCustomTaskId(String customTaskId) {
            // 受 AB 开关控制，关闭时忽略自定义任务id
            if (AbTestManager.getBoolean("ab_iris_enable_use_custom_taskid_72700", true)){
                this.customTaskId = customTaskId;
            }
            return this;
        }

        /**
         * For example, setNetworkType(4) stores 4, while setNetworkType(1) or setNetworkType(-1)
         * stores 2. Together with the default of 2, a built request can only carry 0, 2, 4 or 8.
         */
        public Builder setNetworkType(int networkType) {
            // 只接受 0、2、4、8，其他值回退为 2
            if (networkType == 0 || networkType == 2 ||
                networkType == 4 || networkType == 8
            ) this.networkType = networkType;
            else this.networkType = 2;
            return this;
        }

        /**
         * Stored as given; nothing here ties it to the retryOnError or autoRetry flags, which are
         * kept separately.
         */
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setAllowMobileNetwork(boolean allowMobileNetwork) {
            this.allowMobileNetwork = allowMobileNetwork;
            return this;
        }

        public Builder setIgnoreCache(boolean ignoreCache) {
            this.ignoreCache = ignoreCache;
            return this;
        }

        public Builder setUseBreakpoint(boolean useBreakpoint) {
            this.useBreakpoint = useBreakpoint;
            return this;
        }

        /**
         * Accepts null without a check, in which case the request carries a null engine instead of
         * the OKHTTP default.
         */
        public Builder setEngine(DownloadEngine downloadEngine) {
            this.engine = downloadEngine;
            return this;
        }

        public Builder setAutoRetry(boolean autoRetry) {
            this.autoRetry = autoRetry;
            return this;
        }

        public Builder setAllowRedirect(boolean allowRedirect) {
            this.allowRedirect = allowRedirect;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests, each a snapshot taken at its own build() call.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
