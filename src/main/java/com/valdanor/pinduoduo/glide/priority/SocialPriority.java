/*
 * Exposes a disk-cache configuration for the SOCIAL category through getInstance. The constructor
 * is private, so no other instances can be created and every call returns the same object.
 */
package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

public class SocialPriority extends DiskCacheConfig {

    /**
     * A single shared instance, with its category fixed to DiskCacheType.SOCIAL.
     */
    private static final SocialPriority instance = new SocialPriority();

    public static SocialPriority getInstance() {
        return instance;
    }

    private SocialPriority() {
        super(DiskCacheType.SOCIAL);
    }
}
