package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

public class PermanentPriority extends DiskCacheConfig {
    /**
     * A single shared instance. The private constructor fixes its category to DiskCacheType.PERMANENT.
     */
    private static final PermanentPriority instance = new PermanentPriority();

    public static PermanentPriority getInstance() {
        return instance;
    }

    private PermanentPriority() {
        super(DiskCacheType.PERMANENT);
    }

}
