package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.pinduoduo.common.upload.callback.GalerieInnerImpl;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.uploader.call.UploadCall;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What every upload carries: the file, where it goes and how it is signed, plus the state a task
 * keeps while it runs (retries, the call in flight, progress, the result).
 */
public abstract class UploadRequest {
    /**
     * Hosts and steps a run went through, read by the reporter.
     */
    public static class TaskState {
        public String signatureUrl;
        public String signatureHost;
        public String endpointUrl;
        public boolean endpointSuccess;
        public String uploadUrl;
        public String uploadHost;
        public String multiSetHost;
        public boolean isMultiSet;
        public boolean multiSetSuccess;
        public boolean quickUploadTried;
        public boolean quickUpload;
        public long totalCount;
        public long twiceCount;
    }

    // set when the request is built
    String filePath;
    String fileName;
    String mediaType;
    String bucket;
    String host;
    String appId;
    String accessToken;
    String userAgent;
    String inputSignature;
    String customSignatureHost;
    UploadPolicy uploadPolicy;
    Map<String, String> customHeaders;
    Map<String, String> extInfo;
    boolean debug;
    int networkEnvironment;
    int maxRetryCount;
    int fileType;
    Long speedLimit = 0L;

    // state of a run
    public volatile Object callType;
    public volatile int status;
    private final TaskState taskState = new TaskState();
    private volatile boolean canceled;
    private volatile boolean finished;
    private int currentTryCount;
    private String signature;
    private String contentMediaType;
    private String downloadUrl;
    private EndpointResult endpointResult;
    private UploadError result;
    private long startTime;
    private long lastCallbackTime;
    private long maxCallbackInterval;
    private int maxParallelNum;
    private final AtomicLong maxProgress = new AtomicLong();
    private final Map<Integer, Integer> retryMap = new ConcurrentHashMap<>();

    /**
     * Fills what the request leaves open from the host app's settings, and starts the clock.
     */
    public void prepare(GalerieInnerImpl impl) {
        startTime = System.currentTimeMillis();
        if (impl == null) {
            return;
        }
        if (appId == null) {
            appId = impl.getBizId();
        }
        if (accessToken == null) {
            accessToken = impl.getAccessToken();
        }
        debug = impl.isDebugMode();
        networkEnvironment = impl.isTestEnv() ? 1 : 0;
        maxRetryCount = Math.max(0, impl.getRetryCount());
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setContentMediaType(String contentMediaType) {
        this.contentMediaType = contentMediaType;
    }

    /**
     * The media type read from the content, when it was checked.
     */
    public String getMediaTypeCheck() {
        return contentMediaType;
    }

    /**
     * Key that keeps uploads of one source on one endpoint; none is set.
     */
    public String getConsistentHashKey() {
        return null;
    }

    public String getBucket() {
        return bucket;
    }

    public String getBucketTag() {
        return bucket;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public UploadPolicy getUploadPolicy() {
        return uploadPolicy;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public Map<String, String> getExtInfo() {
        return extInfo;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getNetworkEnvironment() {
        return networkEnvironment;
    }

    public boolean isInputSignature() {
        return inputSignature != null;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSign() {
        return signature;
    }

    public String getCustomSignatureHost() {
        return customSignatureHost;
    }

    public String getCustomUploadHost() {
        return host;
    }

    public boolean isCustomUploadHost() {
        return host != null && !host.isEmpty();
    }

    /**
     * Without a signature policy the upload goes by bucket tag and access token.
     */
    public boolean isBucketMode() {
        return isNoSignatureUpload();
    }

    public boolean isNoSignatureUpload() {
        return uploadPolicy == null && !isInputSignature();
    }

    public Long getSpeedLimit() {
        return speedLimit;
    }

    public long getSpeedLimitKb() {
        return speedLimit == null ? 0 : speedLimit / 1024;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return filePath == null ? 0 : new File(filePath).length();
    }

    public long getUploadSize() {
        return getFileSize();
    }

    public int getCurrentTryCount() {
        return currentTryCount;
    }

    public void increaseTryCount() {
        currentTryCount++;
    }

    public int getRetryCount() {
        return currentTryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public Map<Integer, Integer> getRetryMap() {
        return retryMap;
    }

    public int getPartRetryTime() {
        int total = 0;
        for (Integer count : retryMap.values()) {
            total += count;
        }
        return total;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void onRequestStart() {
        taskState.totalCount++;
    }

    public String getEndpoint() {
        if (endpointResult != null && endpointResult.getEndpoint() != null && !endpointResult.getEndpoint().isEmpty()) {
            return endpointResult.getEndpoint();
        }
        return host;
    }

    public void setEndpointResult(EndpointResult endpointResult) {
        this.endpointResult = endpointResult;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Keeps the call in flight, so that cancel can stop it.
     */
    public void setCall(Object call) {
        this.callType = call;
    }

    public void clearCall() {
        this.callType = null;
    }

    public void cancel() {
        canceled = true;
        Object call = callType;
        if (call instanceof UploadCall) {
            ((UploadCall<?>) call).cancel();
        } else if (call instanceof com.valdanor.pinduoduo.arch.quickcall.QuickCall) {
            ((com.valdanor.pinduoduo.arch.quickcall.QuickCall) call).cancel();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setResult(UploadError result) {
        this.result = result;
    }

    public UploadError getResult() {
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLastCallbackTime() {
        return lastCallbackTime;
    }

    public void setLastCallbackTime(long lastCallbackTime) {
        this.lastCallbackTime = lastCallbackTime;
    }

    public long getMaxCallbackInterval() {
        return maxCallbackInterval;
    }

    public void setMaxCallbackInterval(long maxCallbackInterval) {
        this.maxCallbackInterval = maxCallbackInterval;
    }

    public long getMaxProgressGap() {
        return maxCallbackInterval;
    }

    /**
     * Raises the highest progress seen and returns it.
     */
    public long updateMaxProgress(long progress) {
        return maxProgress.accumulateAndGet(progress, Math::max);
    }

    public int getMaxParallelNum() {
        return maxParallelNum;
    }

    public void setMaxParallelNum(int maxParallelNum) {
        this.maxParallelNum = maxParallelNum;
    }

    public boolean isParallel() {
        return false;
    }

    public boolean isOldUpload() {
        return false;
    }

    public boolean isCertificatePinning() {
        return false;
    }

    public boolean isUploadApiPrefix() {
        return com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig.getInstance().isEnableUploadApiPrefix();
    }
}
