/*
 * Extends CacheKey with a group id taken from the session id, so otherwise equal loads in
 * different sessions get distinct keys. The group id takes part in equals, hashCode and the disk
 * digest. SafeKeyGenerator also reads it to prefix the hashed file name, so entries from the same
 * group share a name prefix.
 */
package com.bumptech.glide.load.engine.diskcache;

import com.bumptech.glide.load.Key2;
import com.bumptech.glide.load.LoadMonitor;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.CacheKey;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Uniquely identifies an image loading and Transformation for a given request.
 * <p>
 * 添加Key分组
 */
public class GroupedCacheKey extends CacheKey {
    private final String groupId;

    public GroupedCacheKey(String sessionId, String sign, Key2 signature, int width, int height,
                           ResourceDecoder sourceDecoder,
                           ResourceDecoder cacheDecoder, String resourceCacheKey, ResourceEncoder encoder,
                           ResourceTranscoder transformation, LoadMonitor loadMonitor) {
        super(sign, signature, width, height, sourceDecoder, cacheDecoder, resourceCacheKey,
                encoder, transformation, loadMonitor);
        // A null session id becomes an empty string, so equals, hashCode and getBytes below never
        // see null.
        this.groupId = sessionId == null ? "" : sessionId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so a plain CacheKey never equals a GroupedCacheKey,
        // even when their inherited fields match.
        if (o == null || getClass() != o.getClass()) return false;

        GroupedCacheKey cacheKey = (GroupedCacheKey) o;
        return super.equals(o) && groupId.equals(cacheKey.groupId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + groupId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + ", groupId = " + groupId;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        super.updateDiskCacheKey(messageDigest);
        // The group bytes are fed after the parent's bytes, so the SHA-256 computed in
        // SafeKeyGenerator differs for each group.
        messageDigest.update(groupId.getBytes("UTF-8"));
    }
}
