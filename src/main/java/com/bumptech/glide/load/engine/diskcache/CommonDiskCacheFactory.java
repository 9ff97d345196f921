/*
 * Builds a disk cache for one cache type inside the app's cache directory. The constructor fixes
 * two things: the subdirectory, which is the given name or a per-type default, and the byte limit,
 * which is capped by ImageUtils.computeDiskCacheSize for every type except DEFAULT. create() then
 * makes the directory and chooses the implementation. The CHAT type shares one process-wide
 * SingletonDiskCache, and all other types go through DiskLruCacheFactory.get. create() returns
 * null when no usable directory exists, so callers must handle null.
 */
package com.bumptech.glide.load.engine.diskcache;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.util.ImageUtils;
import com.valdanor.core.log.Logger2;

import java.io.File;

public class CommonDiskCacheFactory implements DiskCache.DiskCacheFactory {
    private final long diskCacheSize;
    private final File cacheDir;
    private final DiskCacheType cacheType;

    public CommonDiskCacheFactory(Context context, long diskCacheSize, DiskCacheType cacheType) {
        this(context, diskCacheSize, cacheType, "");
    }

    public CommonDiskCacheFactory(Context context, long diskCacheSize, DiskCacheType cacheType, String diskCacheName) {
        this.cacheType = cacheType;
        final File cacheDir = context.getCacheDir();
        // getCacheDir can yield null; the field then stays null and create() returns null instead
        // of building a cache.
        if (cacheDir == null) {
            this.cacheDir = null;
        } else {
            if (TextUtils.isEmpty(diskCacheName)) {
                diskCacheName = getDirectoryName(cacheType);
            }
            this.cacheDir = new File(cacheDir, diskCacheName);
        }
        if (DiskCacheType.DEFAULT.equals(cacheType)) {
            this.diskCacheSize = diskCacheSize;
        } else { // 非默认的磁盘缓存,去限制最大值
            // Taking the minimum means the computed size can only lower the requested limit, never
            // raise it.
            this.diskCacheSize = Math.min(diskCacheSize, ImageUtils.computeDiskCacheSize(diskCacheSize));
        }
        Logger2.info("Image.CommonCacheFactory",
                "diskCacheName:" + diskCacheName + ", size:" + this.diskCacheSize + " byte");
    }

    @Override
    public DiskCache create() {
        if (cacheDir == null) {
            Logger2.warn("Image.CommonCacheFactory", "cacheDir == null");
            return null;
        }

        // mkdirs also returns false when the directory already exists, so this counts as a failure
        // only when the path is missing or is not a directory.
        if (!cacheDir.mkdirs() && (!cacheDir.exists() || !cacheDir.isDirectory())) {
            Logger2.warn("Image.CommonCacheFactory", "cacheDir.mkdirs() return false");
            return null;
        }

        return createCache(cacheType, cacheDir, diskCacheSize);
    }

    private DiskCache createCache(DiskCacheType type, File cacheDir, long diskCacheSize) {
        switch (type) {
            case SOCIAL:
            case PERMANENT:
            case ACTIVITY:
            case ALBUM:
            case DEFAULT:
                return DiskLruCacheFactory.get(cacheDir, diskCacheSize);
            case CHAT:
                // The singleton keeps the directory and size from its first creation; later
                // factories passing other values still get that first instance.
                return SingletonDiskCache.getInstance(cacheDir, diskCacheSize);
            default:
                return DiskLruCacheFactory.get(cacheDir, diskCacheSize);
        }
    }

    private String getDirectoryName(DiskCacheType cacheType) {
        switch (cacheType) {
            case SOCIAL:
                return "image_social_disk_cache";
            case ACTIVITY:
                return "image_activity_disk_cache";
            case ALBUM:
                return "image_album_disk_cache";
            case CHAT:
                return "image_chat_disk_cache";
            case DEFAULT:
                return "image_manager_disk_cache";
            case PERMANENT:
            // Any type not listed above falls back to the permanent directory name.
            default:
                return "image_permanent_disk_cache";
        }
    }
}
