/*
 * Process-wide singleton holding a String version that starts at "0", with plain get and set over
 * the field inherited from VersionCache.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

public class StringVersionCache extends VersionCache<String> {

    private final static StringVersionCache instance = new StringVersionCache("0");

    @Override
    public void setCacheVer(String cacheVer) {
        this.cacheVer = cacheVer;
    }

    @Override
    public String getCacheVer() {
        return cacheVer;
    }

    private StringVersionCache(String cacheVer) {
        super(cacheVer);
    }

    public static StringVersionCache getInstance() {
        return instance;
    }

}
