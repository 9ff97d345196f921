package com.valdanor.pinduoduo.glide.priority;

import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;

/**
 * 相册专题
 */
public class AlbumPriority extends DiskCacheConfig {

    private static final AlbumPriority instance = new AlbumPriority();

    /**
     * Returns the singleton typed as DiskCacheConfig. Its category is fixed to DiskCacheType.ALBUM.
     */
    public static DiskCacheConfig getInstance() {
        return instance;
    }

     private AlbumPriority() {
        super(DiskCacheType.ALBUM);
    }
}
