package com.valdanor.basiccomponent.iris.task;

import android.text.TextUtils;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;

import java.io.File;

/**
 * What iris keeps about one download: where it goes, how far it got and how it was asked for.
 */
public class IrisTaskRecord {
    private final String id;
    private final String url;
    private final String saveDir;
    private volatile String fileName;
    private final String cacheFileName;
    private final String appData;
    private final int priority;
    private final int engine;
    private final long createTime;
    private volatile int status;
    private volatile long totalSize;
    private volatile long currentSize;
    private volatile long lastModification;

    /**
     * A request with a file save path saves there; otherwise into its file dir (or the cache dir)
     * under its file name, or the name the server gives when it has none.
     */
    public IrisTaskRecord(String id, DownloadRequest request, String cacheDir, String cacheFileName) {
        this.id = id;
        this.url = request.getUrl();
        String savePath = request.getFileSavePath();
        if (!TextUtils.isEmpty(savePath)) {
            File file = new File(savePath);
            this.saveDir = file.getParent() != null ? file.getParent() : cacheDir;
            this.fileName = file.getName();
        } else {
            this.saveDir = !TextUtils.isEmpty(request.getFileDir()) ? request.getFileDir() : cacheDir;
            this.fileName = request.getFileName();
        }
        this.cacheFileName = cacheFileName;
        this.appData = request.getAppData();
        this.priority = request.getPriority();
        this.engine = request.getEngine() != null ? request.getEngine().value : 0;
        this.totalSize = request.getTotalSize();
        this.createTime = System.currentTimeMillis();
        this.lastModification = createTime;
    }

    public String getId() {
        return id;
    }

    public String getIrisId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getSaveFileDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCacheFileName() {
        return cacheFileName;
    }

    public String getAppData() {
        return appData;
    }

    public int getPriority() {
        return priority;
    }

    public int getEngine() {
        return engine;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getLastModification() {
        return lastModification;
    }

    public void setLastModification(long lastModification) {
        this.lastModification = lastModification;
    }

    /**
     * The MD5 the file must have and the response header that carries it; requests give none.
     */
    public String getMd5() {
        return "";
    }

    public String getVerifyKey() {
        return "";
    }

    public boolean isKeepRecord() {
        return false;
    }

    public boolean isNeedBroadcast() {
        return false;
    }

    public String getSceneId() {
        return appData;
    }

    public long getRateLimit() {
        return 0;
    }

    public boolean isBackground() {
        return false;
    }

    public boolean useExternalPath() {
        return false;
    }

    public long getDownloadTimeout() {
        return 0;
    }
}
