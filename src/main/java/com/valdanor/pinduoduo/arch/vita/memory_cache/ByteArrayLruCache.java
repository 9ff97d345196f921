/*
 * Android LruCache of byte arrays keyed by CacheKey, where each value's size is its byte length,
 * so maxSize works as a byte budget.
 */
package com.valdanor.pinduoduo.arch.vita.memory_cache;

import android.support.v4.util.LruCache;

public class ByteArrayLruCache extends LruCache<CacheKey, byte[]> {
    @Override
    protected int sizeOf(CacheKey key, byte[] value) {
        return byteSize(key, value);
    }

    public ByteArrayLruCache(int maxSize) {
        super(maxSize);
    }

    protected int byteSize(CacheKey key, byte[] value) {
        return value.length;
    }
}
