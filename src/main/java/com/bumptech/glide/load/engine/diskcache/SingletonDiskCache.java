/*
 * Holds one process-wide BaseDiskCache that names files with SafeKeyGenerator. The first
 * getInstance call creates it, and every later call returns that same instance whatever arguments
 * it passes.
 */
package com.bumptech.glide.load.engine.diskcache;

import com.bumptech.glide.load.engine.cache.BaseDiskCache;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.CacheKeyGenerator;

import java.io.File;

public class SingletonDiskCache extends BaseDiskCache {

    private static SingletonDiskCache instance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static DiskCache getInstance(File directory, long maxSize) {
        if (instance == null) {
            instance = new SingletonDiskCache(directory, maxSize, new SafeKeyGenerator());
        }
        return instance;
    }

    private SingletonDiskCache(File directory, long maxSize, CacheKeyGenerator safeKeyGenerator) {
        super(directory, maxSize, safeKeyGenerator);
    }

    @Override
    public synchronized void setSessionId(String sessionId) {
        super.setSessionId(sessionId);
    }


}
