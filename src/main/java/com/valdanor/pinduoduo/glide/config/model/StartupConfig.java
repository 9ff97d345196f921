/*
 * Gson model for startup tuning: disk and source thread counts, per-area cache sizes read from
 * keys ending in _kb, and OkHttp retry and timeout values. Each field is 0 when its key is absent,
 * and each getter returns a fixed default whenever the value is not above zero. As a result, a
 * config holding only some keys still yields usable numbers for all the others.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

public class StartupConfig {

    /**
     * 磁盘缓存核心线程数量
     */
    @SerializedName("disk_core_threads")
    private int diskCoreThreads;
    /**
     * 资源加载Service 核心线程 增加数量
     */
    @SerializedName("source_core_threads_increment")
    private int sourceCoreThreadsIncrement;
    /**
     * 自定义的缓存大小配置
     */
    @SerializedName("default_cache_size_kb")
    private int defaultCacheSize;
    @SerializedName("album_cache_size_kb")
    private int albumCacheSize;
    @SerializedName("chat_cache_size_kb")
    private int chatCacheSize;
    @SerializedName("social_cache_size_kb")
    private int socialCacheSize;
    @SerializedName("permanent_cache_size_kb")
    private int permanentCacheSize;
    @SerializedName("activity_cache_size_kb")
    private int activityCacheSize;
    /**
     * OkHttp 重试路由配置
     */
    @SerializedName("okhttp_retry_route_times")
    private int okHttpRetryRouteTimes;
    /**
     * OkHttp 超时配置
     */
    @SerializedName("okhttp_timeout")
    private int okHttpTimeout;
    /**
     * OkHttp fast fallback 超时配置
     */
    @SerializedName("okhttp_fast_fallback_timeout")
    private int okHttpFastFallbackTimeout;

    /**
     * 磁盘缓存核心线程数量
     */
    public int getDiskCoreThreads() {
        // Example: JSON without disk_core_threads parses to 0, so 2 is returned; a value of 4 is
        // returned unchanged.
        return diskCoreThreads > 0 ? diskCoreThreads : 2;
    }

    /**
     * 资源加载Service 核心线程 增加数量
     */
    public int getSourceCoreThreadsIncrement() {
        return sourceCoreThreadsIncrement > 0 ? sourceCoreThreadsIncrement : 2;
    }

    /**
     * 自定义的缓存大小配置
     */
    public int getDefaultCacheSize() {
        // The default is 100 * 1024 = 102400 in the unit of the JSON value. All six cache-size
        // getters share it, so absent keys give every area the same size.
        return defaultCacheSize > 0 ? defaultCacheSize : 100 * 1024;
    }

    public int getAlbumCacheSize() {
        return albumCacheSize > 0 ? albumCacheSize : 100 * 1024;
    }

    public int getChatCacheSize() {
        return chatCacheSize > 0 ? chatCacheSize : 100 * 1024;
    }

    public int getSocialCacheSize() {
        return socialCacheSize > 0 ? socialCacheSize : 100 * 1024;
    }

    public int getPermanentCacheSize() {
        return permanentCacheSize > 0 ? permanentCacheSize : 100 * 1024;
    }

    public int getActivityCacheSize() {
        return activityCacheSize > 0 ? activityCacheSize : 100 * 1024;
    }

    /**
     * OkHttp 重试路由配置
     */
    public int getOkHttpRetryRouteTimes() {
        // Defaults to 2; a zero or negative value is treated the same as a missing one.
        return okHttpRetryRouteTimes > 0 ? okHttpRetryRouteTimes : 2;
    }

    /**
     * OkHttp 超时配置
     */
    public int getOkHttpTimeout() {
        return okHttpTimeout > 0 ? okHttpTimeout : 5000;
    }

    /**
     * OkHttp fast fallback 超时配置
     */
    public int getOkHttpFastFallbackTimeout() {
        // The fast fallback default of 250 is far below the general timeout default of 5000; both
        // are in the unit of the JSON values.
        return okHttpFastFallbackTimeout > 0 ? okHttpFastFallbackTimeout : 250;
    }
}
