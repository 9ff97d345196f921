package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

/**
 * Maps a cache index (the ordinal of DiskCacheType) to its shared disk-cache config; unknown
 * indexes get the default cache.
 */
public class DiskConfigFactory {

    public static DiskCacheConfig create(int index) {
        DiskCacheType[] types = DiskCacheType.values();
        if (index < 0 || index >= types.length) {
            return DefaultPriority.getInstance();
        }
        switch (types[index]) {
            case PERMANENT:
                return PermanentPriority.getInstance();
            case CHAT:
                return ChatPriority.getInstance();
            case SOCIAL:
                return SocialPriority.getInstance();
            case ACTIVITY:
                return ActivityPriority.getInstance();
            case ALBUM:
                return AlbumPriority.getInstance();
            case DEFAULT:
            default:
                return DefaultPriority.getInstance();
        }
    }
}
