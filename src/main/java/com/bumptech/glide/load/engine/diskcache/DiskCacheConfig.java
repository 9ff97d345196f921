/*
 * Carries the disk cache type and a session id for a load; getDefault() returns one shared
 * instance with the DEFAULT type and a null session id.
 */
package com.bumptech.glide.load.engine.diskcache;

public class DiskCacheConfig {

    private static final DiskCacheConfig DEFAULT = new DiskCacheConfig(DiskCacheType.DEFAULT);

    /**
     * The constructor leaves this null; only subclasses or same-package code can assign it.
     */
    protected String sessionId;
    protected DiskCacheType diskCacheType;

    public static DiskCacheConfig getDefault() {
        return DEFAULT;
    }

    public DiskCacheConfig(DiskCacheType diskCacheType) {
        this.diskCacheType = diskCacheType;
    }

    public DiskCacheType getDiskCacheType() {
        return diskCacheType;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "CacheConfig{" +
                "diskCacheType=" + diskCacheType.name() +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
