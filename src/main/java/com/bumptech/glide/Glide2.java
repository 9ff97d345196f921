package com.bumptech.glide;

import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide image options that the config and A/B classes push and the loading code reads.
 * Sizes are in KB unless named otherwise.
 */
public final class Glide2 {

    private static final Glide2 INSTANCE = new Glide2();

    private volatile boolean loadThumbnailEnabled;
    private volatile boolean fixAnr;
    private volatile boolean closeLoadSteps;
    private volatile boolean useRelationCache;
    private volatile boolean localWatermarkEnabled;
    private volatile boolean fixOversize;
    private volatile boolean closeBitmapRecycle;
    private volatile boolean dontStopRequest;
    private volatile boolean closeDiskCache;
    private volatile boolean imageMarketEnabled;
    private volatile boolean asyncFetchData;
    private volatile boolean rethrowClassCastException;
    private volatile boolean asyncMonitorEnabled;
    private volatile long albumCacheSize = 100 * 1024;
    private volatile long chatCacheSize = 100 * 1024;
    private volatile long socialCacheSize = 100 * 1024;
    private volatile long permanentCacheSize = 100 * 1024;
    private volatile long activityCacheSize = 100 * 1024;
    private volatile int displayWidth;
    private volatile int displayHeight;
    private volatile List<String> specialTransformIds = new ArrayList<>();
    private volatile int maxImageWidth;
    private volatile int pdicMiddleWidth;
    private volatile int diskCacheFindQueueSize;
    private volatile int sourceServiceQueueSize;
    private volatile int minFrameInterval;
    private volatile int recommendFrameInterval;
    private volatile int pendingRequestThreshold;
    private volatile long costTimeThreshold = 16;
    private volatile boolean builtInHostsOnly;
    private volatile boolean connectivityMonitorDisabled;

    private Glide2() {
    }

    public static Glide2 getInstance() {
        return INSTANCE;
    }

    public void setLoadThumbnailEnabled(boolean enabled) {
        loadThumbnailEnabled = enabled;
    }

    public void setFixAnr(boolean fix) {
        fixAnr = fix;
    }

    public void setCloseLoadSteps(boolean close) {
        closeLoadSteps = close;
    }

    public void setUseRelationCache(boolean use) {
        useRelationCache = use;
    }

    public void setLocalWatermarkEnabled(boolean enabled) {
        localWatermarkEnabled = enabled;
    }

    public void setFixOversize(boolean fix) {
        fixOversize = fix;
    }

    public void setCloseBitmapRecycle(boolean close) {
        closeBitmapRecycle = close;
    }

    public void setDontStopRequest(boolean dontStop) {
        dontStopRequest = dontStop;
    }

    public void setCloseDiskCache(boolean close) {
        closeDiskCache = close;
    }

    public void setImageMarketEnabled(boolean enabled) {
        imageMarketEnabled = enabled;
    }

    public void setAsyncFetchData(boolean async) {
        asyncFetchData = async;
    }

    public void setAlbumCacheSize(long kb) {
        albumCacheSize = kb;
    }

    public void setChatCacheSize(long kb) {
        chatCacheSize = kb;
    }

    public void setSocialCacheSize(long kb) {
        socialCacheSize = kb;
    }

    public void setPermanentCacheSize(long kb) {
        permanentCacheSize = kb;
    }

    public void setActivityCacheSize(long kb) {
        activityCacheSize = kb;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setSpecialTransformIds(List<String> ids) {
        specialTransformIds = new ArrayList<>(ids);
    }

    public void setMaxImageWidth(int width) {
        maxImageWidth = width;
    }

    public void setPdicMiddleWidth(int width) {
        pdicMiddleWidth = width;
    }

    public void setDiskCacheFindQueueSize(int size) {
        diskCacheFindQueueSize = size;
    }

    public void setSourceServiceQueueSize(int size) {
        sourceServiceQueueSize = size;
    }

    public void setFrameIntervals(int min, int recommend) {
        minFrameInterval = min;
        recommendFrameInterval = recommend;
    }

    public void setPendingRequestThreshold(int threshold) {
        pendingRequestThreshold = threshold;
    }

    /**
     * Disk cache size in bytes for a cache type; DEFAULT is sized by the glide module itself.
     */
    public long getCacheSize(DiskCacheType type) {
        long kb;
        switch (type) {
            case ALBUM:
                kb = albumCacheSize;
                break;
            case CHAT:
                kb = chatCacheSize;
                break;
            case SOCIAL:
                kb = socialCacheSize;
                break;
            case ACTIVITY:
                kb = activityCacheSize;
                break;
            case PERMANENT:
            default:
                kb = permanentCacheSize;
                break;
        }
        return kb * 1024;
    }

    public boolean isLocalWatermarkEnabled() {
        return localWatermarkEnabled;
    }

    public boolean isLoadStepsEnabled() {
        return !closeLoadSteps;
    }

    public boolean isAsyncFetchData() {
        return asyncFetchData;
    }

    public boolean isRethrowClassCastException() {
        return rethrowClassCastException;
    }

    public boolean isAsyncMonitorEnabled() {
        return asyncMonitorEnabled;
    }

    /**
     * Pixel budget of one decoded image: an eighth of the heap at 4 bytes a pixel.
     */
    public int getMemorySize() {
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8 / 4);
    }

    /**
     * Images with more pixels than this are reported as large.
     */
    public long getLargeImagePixelThreshold() {
        int width = maxImageWidth > 0 ? maxImageWidth : 3000;
        return (long) width * width;
    }

    public long getCostTimeThreshold() {
        return costTimeThreshold;
    }

    /**
     * When set, image hosts come only from the built-in lists and no remote image config is read.
     */
    public boolean isBuiltInHostsOnly() {
        return builtInHostsOnly;
    }

    /**
     * When set, the connectivity monitor does not listen to network changes.
     */
    public boolean isConnectivityMonitorDisabled() {
        return connectivityMonitorDisabled;
    }
}
