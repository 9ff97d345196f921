/*
 * Process-wide singleton holding a Long version that starts at 0; AbExpStore uses this instance as
 * its cacheHelper.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

public class LongVersionCache extends VersionCache<Long> {

    private final static LongVersionCache instance = new LongVersionCache(0L);

    @Override
    public void setCacheVer(Long cacheVer) {
        this.cacheVer = cacheVer;
    }

    @Override
    public Long getCacheVer() {
        return cacheVer;
    }

    private LongVersionCache(Long cacheVer) {
        super(cacheVer);
    }

    public static LongVersionCache getInstance() {
        return instance;
    }

}
