package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

/**
 * Activity专题
 */
public class ActivityPriority extends DiskCacheConfig {

    /**
     * A single shared instance. The private constructor fixes its category to DiskCacheType.ACTIVITY.
     */
    private static final ActivityPriority instance = new ActivityPriority();

    public static ActivityPriority getInstance() {
        return instance;
    }
    private ActivityPriority() {
        super(DiskCacheType.ACTIVITY);
    }
}
