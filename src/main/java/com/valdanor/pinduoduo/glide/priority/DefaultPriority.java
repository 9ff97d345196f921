package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

/**
 * 默认
 */
public class DefaultPriority extends DiskCacheConfig {

    /**
     * A single shared instance. The private constructor fixes its category to DiskCacheType.DEFAULT.
     */
    private static final DefaultPriority instance = new DefaultPriority();

    public static DefaultPriority getInstance() {
        return instance;
    }

    private DefaultPriority() {
        super(DiskCacheType.DEFAULT);
    }
}
