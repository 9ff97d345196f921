/*
 * Base for a single version value paired with an on/off flag for the cache; subclasses provide the
 * get and set for the value, and the flag lives here.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VersionCache<T> {

    /**
     * Starts closed; isOpenCache reads it atomically.
     */
    private final AtomicBoolean openCache = new AtomicBoolean(false);

    protected T cacheVer;
    /**
     * 设置版本号 更新缓存
     */
    public abstract void setCacheVer(T cacheVer);

    public abstract T getCacheVer();


    public VersionCache(T defaultVer) {
        this.cacheVer = defaultVer;
    }

    /**
     * compareAndSet(!isOpen, isOpen) leaves the flag equal to isOpen either way: with false
     * stored, passing true swaps it, and passing false fails the comparison because it is already
     * false.
     */
    public void setOpenCache(boolean isOpen) {
        openCache.compareAndSet(!isOpen, isOpen);
    }

    public boolean isOpenCache() {
        return openCache.get();
    }
}
