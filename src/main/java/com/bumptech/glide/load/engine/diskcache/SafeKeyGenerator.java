/*
 * Turns a cache key into a disk file name. The name is the hex SHA-256 of the key's digest bytes,
 * with a group prefix when the key is a GroupedCacheKey. Results are memoized in an LRU of 1000
 * entries. When a lookup's elapsed time exceeds Glide2's threshold and a load record is given, the
 * time is appended to that record.
 */
package com.bumptech.glide.load.engine.diskcache;

import com.bumptech.glide.Glide2;
import com.bumptech.glide.load.Key2;
import com.bumptech.glide.load.engine.cache.CacheKeyGenerator;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.monitor.LoadSteps;
import com.bumptech.glide.util.Clock;
import com.bumptech.glide.util.ImageUtils;
import com.bumptech.glide.util.LruCache2;
import com.valdanor.core.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafeKeyGenerator implements CacheKeyGenerator {

    /**
     * Every access synchronizes on this map, while the hashing runs outside the lock, so two
     * threads can compute the same key and both store it.
     */
    private final LruCache2<Key2, String> loadedKeyCache = new LruCache2<>(1000);

    @Override
    public String getSafeKey(Key2 key, long loadId, ImageLoadRecord loadRecord) {
        long startTime = Clock.now();
        String safeKey;
        synchronized (loadedKeyCache) {
            safeKey = loadedKeyCache.get(key);
        }
        // If either exception below is thrown, safeKey stays null, and that null is stored and
        // returned.
        if (safeKey == null) {
            try {
                // A fresh MessageDigest is fetched on each miss, because one instance cannot be
                // shared across threads.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = ImageUtils.toHexStringShared(messageDigest.digest());
                if (key instanceof GroupedCacheKey) {
                    safeKey = com.bumptech.glide.key.KeyPrefix.fromGroupId(((GroupedCacheKey) key).getGroupId()) + safeKey;
                }
            } catch (UnsupportedEncodingException e) {
                Logger2.warn("Image.ChatKey", "UnsupportedEncodingException loadId:" + loadId + ", e:" + e);
            } catch (NoSuchAlgorithmException e) {
                Logger2.warn("Image.ChatKey", "NoSuchAlgorithmException loadId:" + loadId + ", e:" + e);
            }
            synchronized (loadedKeyCache) {
                loadedKeyCache.put(key, safeKey);
            }
        }
        long costTime = Clock.elapsedSince(startTime);
        // Cache hits and misses are both timed, but the time is logged only when it exceeds the
        // threshold and a record was passed.
        if (costTime > Glide2.getInstance().getCostTimeThreshold() && loadRecord != null) {
            LoadSteps.appendCostTime(loadRecord, ", getSafeKey:", costTime);
        }
        return safeKey;
    }
}
