/*
 * Lazily creates one disk cache from the factory on the first get() and returns it on every later
 * call, substituting a no-op DiskCacheAdapter when the factory yields null.
 */
package com.bumptech.glide.load.engine.diskcache;

import com.bumptech.glide.load.engine.DecodeJob;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskCacheAdapter;
import com.valdanor.core.log.Logger2;

public class CommonDiskCacheProvider implements DecodeJob.DiskCacheProvider {
    private volatile DiskCache diskCache;
    private final DiskCache.DiskCacheFactory factory;

    public CommonDiskCacheProvider(DiskCache.DiskCacheFactory factory) {
        this.factory = factory;
    }

    @Override
    public DiskCache get() {
        // Double-checked locking: volatile makes the published cache visible to threads that skip
        // the synchronized block.
        if (diskCache == null) {
            synchronized (this) {
                if (diskCache == null) {
                    diskCache = factory.create();
                }
                // Replacing null here means the factory is called at most once and get() never
                // returns null.
                if (diskCache == null) {
                    // 磁盘缓存不可用时使用空实现
                    Logger2.warn("Image.CommonDiskCacheProvider", "diskCache is DiskCacheAdapter");
                    diskCache = new DiskCacheAdapter();
                }
            }
        }
        return diskCache;
    }
}
