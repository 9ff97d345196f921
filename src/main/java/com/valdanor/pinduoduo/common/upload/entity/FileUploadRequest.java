package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadListener;
import com.valdanor.pinduoduo.common.upload.listener.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.report.MediaTypeResolver;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file upload: sent in one form request, or in parts when larger than the split threshold.
 */
public class FileUploadRequest extends UploadRequest {
    private FileUploadListener fileUploadListener;
    private String module;
    private String bizTag;
    private String processAlias;
    /**
     * 1 for a public file, 2 for a private one.
     */
    private int type;
    private boolean retryable;
    private boolean parallelEnabled;
    private volatile boolean parallelRunning;
    private String sign;
    private String splitSign;
    private String vid;
    private int partNum;
    private int currentPartIndex;
    private int partTryCount;
    private CountDownLatch latch;
    private BreakPointInfo breakPointInfo;
    private boolean breakPointResume;
    private final AtomicLong uploadedSize = new AtomicLong();
    private final Map<Integer, Long> partProgressMap = new ConcurrentHashMap<>();

    public FileUploadListener getFileUploadListener() {
        return fileUploadListener;
    }

    /**
     * The given media type, else the one the file name tells, else plain bytes.
     */
    @Override
    public String getMediaType() {
        String mediaType = super.getMediaType();
        if (mediaType == null || mediaType.isEmpty()) {
            mediaType = MediaTypeResolver.getMediaTypeByPath(getFilePath());
        }
        return mediaType == null || mediaType.isEmpty() ? "application/octet-stream" : mediaType;
    }

    public String getModule() {
        return module;
    }

    public String getBizTag() {
        return bizTag;
    }

    public String getProcessAlias() {
        return processAlias;
    }

    public int getType() {
        return type;
    }

    public boolean isRetryable() {
        return retryable;
    }

    @Override
    public void setSignature(String signature) {
        super.setSignature(signature);
        this.sign = signature;
    }

    @Override
    public String getSign() {
        return sign;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public long getFileLength() {
        return getFileSize();
    }

    public boolean isSplit() {
        return getFileSize() > GalerieUploadConfig.getInstance().getSplitThreshold();
    }

    @Override
    public int getFileType() {
        return isSplit() ? 1 : 2;
    }

    public boolean isQuickUploadEnabled() {
        return false;
    }

    public boolean isEnableQuickUpload() {
        return isQuickUploadEnabled();
    }

    public boolean isMatchQuickUpload() {
        return getTaskState().quickUpload;
    }

    public String getQuickUploadMd5() {
        return null;
    }

    public long getQuickUploadCrc64() {
        return 0;
    }

    public JSONObject getExtraParams() {
        return null;
    }

    public boolean isCreateMedia() {
        return false;
    }

    public boolean isBoostMediaHandling() {
        return false;
    }

    public BoostHandling getBoostHandling() {
        return null;
    }

    public boolean useWildcardHost() {
        return false;
    }

    public boolean isParallelEnabled() {
        return parallelEnabled;
    }

    @Override
    public boolean isParallel() {
        return parallelRunning;
    }

    public void setParallelRunning(boolean parallelRunning) {
        this.parallelRunning = parallelRunning;
    }

    public void abortParallel() {
        parallelRunning = false;
        cancel();
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public void setCurrentPartIndex(int currentPartIndex) {
        this.currentPartIndex = currentPartIndex;
        getRetryMap().merge(currentPartIndex, 1, Integer::sum);
    }

    public synchronized int getPartTryCount() {
        return partTryCount;
    }

    public synchronized void increasePartTryCount() {
        partTryCount++;
    }

    /**
     * Part retries allowed over the whole file: three for each part.
     */
    public int getMaxPartTryCount() {
        return Math.max(1, partNum) * 3;
    }

    public Map<Integer, Long> getPartProgressMap() {
        return partProgressMap;
    }

    /**
     * Adds to the bytes sent and returns the new total.
     */
    public long addUploadedSize(long size) {
        return uploadedSize.addAndGet(size);
    }

    public boolean isBreakPointEnabled() {
        return isSplit() && GalerieUploadConfig.getInstance().isSupportBreakPoint()
                && getBreakPointKey() != null;
    }

    /**
     * The file's path, size and modification time: a changed file never resumes an old record.
     */
    public String getBreakPointKey() {
        if (getFilePath() == null) {
            return null;
        }
        File file = new File(getFilePath());
        return getFilePath() + "|" + file.length() + "|" + file.lastModified() + "|" + getBucket();
    }

    public BreakPointInfo getBreakPointInfo() {
        if (breakPointInfo == null) {
            breakPointInfo = new BreakPointInfo();
        }
        return breakPointInfo;
    }

    public void setBreakPointInfo(BreakPointInfo breakPointInfo) {
        this.breakPointInfo = breakPointInfo;
    }

    public boolean isBreakPointResume() {
        return breakPointResume;
    }

    public void setBreakPointResume(boolean breakPointResume) {
        this.breakPointResume = breakPointResume;
    }

    public boolean isUseBreakPoint() {
        return breakPointResume;
    }

    public String getSearchBreakPointStatus() {
        return !isBreakPointEnabled() ? "disabled" : (breakPointResume ? "found" : "not_found");
    }

    public boolean isPartOverMaxSize() {
        return false;
    }

    /**
     * How the server handles the media once uploaded.
     */
    public enum BoostHandling {
        NORMAL(1);

        private final int value;

        BoostHandling(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class FileUploadRequestBuilder {
        private final FileUploadRequest request = new FileUploadRequest();

        public static FileUploadRequestBuilder builder() {
            return new FileUploadRequestBuilder();
        }

        public FileUploadRequestBuilder policy(UploadPolicy policy) {
            request.uploadPolicy = policy;
            return this;
        }

        public FileUploadRequestBuilder filePath(String filePath) {
            request.filePath = filePath;
            return this;
        }

        public FileUploadRequestBuilder bucket(String bucket) {
            request.bucket = bucket;
            return this;
        }

        public FileUploadRequestBuilder host(String host) {
            request.host = host;
            return this;
        }

        public FileUploadRequestBuilder module(String module) {
            request.module = module;
            return this;
        }

        public FileUploadRequestBuilder bizTag(String bizTag) {
            request.bizTag = bizTag;
            return this;
        }

        public FileUploadRequestBuilder type(int type) {
            request.type = type;
            return this;
        }

        public FileUploadRequestBuilder appName(String appName) {
            request.appId = appName;
            return this;
        }

        public FileUploadRequestBuilder userAgent(String userAgent) {
            request.userAgent = userAgent;
            return this;
        }

        public FileUploadRequestBuilder processAlias(String processAlias) {
            request.processAlias = processAlias;
            return this;
        }

        public FileUploadRequestBuilder retryable(boolean retryable) {
            request.retryable = retryable;
            return this;
        }

        public FileUploadRequestBuilder listener(UploadListener listener) {
            request.fileUploadListener = listener;
            return this;
        }

        public FileUploadRequest build() {
            return request;
        }
    }
}
