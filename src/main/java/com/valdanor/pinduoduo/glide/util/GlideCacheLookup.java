package com.valdanor.pinduoduo.glide.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.a.MemoryCacheInfo;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.util.LruCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache questions that Glide itself does not answer: which images GlideUtils has put into the
 * memory cache (kept here as each load becomes ready, dropped with clearMemory/trimMemory), and
 * the file of a URL in the source disk cache.
 */
public final class GlideCacheLookup {

    private static final LruCache<String, List<MemoryCacheInfo>> byHostPath = new LruCache<>(100);
    private static final LruCache<String, MemoryCacheInfo> bySignature = new LruCache<>(50);

    private GlideCacheLookup() {
    }

    static String hostPath(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null) {
                return uri.getHost() + uri.getPath();
            }
        } catch (Exception ignore) {
            // Not a URL: the string is its own key.
        }
        return url;
    }

    /**
     * Called when a load is ready. model is the loaded URL (or bytes when signature is set).
     */
    public static synchronized void onReady(String originUrl, Object model, String signature,
                                            int width, int height, String transformId) {
        MemoryCacheInfo info = new MemoryCacheInfo(true, width, height, transformId, signature,
                model instanceof String ? model : null);
        if (!TextUtils.isEmpty(signature)) {
            bySignature.put(signature, info);
            return;
        }
        if (TextUtils.isEmpty(originUrl)) {
            return;
        }
        String key = hostPath(originUrl);
        List<MemoryCacheInfo> infos = byHostPath.get(key);
        if (infos == null) {
            infos = new ArrayList<>();
            byHostPath.put(key, infos);
        }
        // A load of the same size, transform and URL replaces its earlier entry.
        for (int i = infos.size() - 1; i >= 0; i--) {
            MemoryCacheInfo old = infos.get(i);
            if (old.width() == width && old.height() == height
                    && TextUtils.equals(old.transformationId(), transformId)
                    && TextUtils.equals(old.realLoadUrl(), info.realLoadUrl())) {
                infos.remove(i);
            }
        }
        infos.add(0, info);
    }

    /**
     * @param key         a signature, a URL or a host plus path
     * @param isSignature whether key is the signature of a byte-array load
     */
    public static synchronized MemoryCacheInfo getMemoryCacheInfo(String key, boolean isSignature) {
        MemoryCacheInfo info = isSignature ? bySignature.get(key) : null;
        if (!isSignature) {
            List<MemoryCacheInfo> infos = byHostPath.get(hostPath(key));
            info = infos == null || infos.isEmpty() ? null : infos.get(0);
        }
        return info != null ? info : new MemoryCacheInfo(false);
    }

    public static synchronized List<MemoryCacheInfo> getMemoryCacheInfoList(String hostPath) {
        List<MemoryCacheInfo> infos = byHostPath.get(hostPath(hostPath));
        return infos == null ? new ArrayList<MemoryCacheInfo>() : new ArrayList<>(infos);
    }

    public static synchronized void clearMemory() {
        byHostPath.clearMemory();
        bySignature.clearMemory();
    }

    /**
     * The source-cache file of url, or null. Glide keys source data by the fetcher id (the URL)
     * alone.
     */
    public static String getSourceCacheFilePath(Context context, final String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File dir = new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
        DiskCache cache = DiskLruCacheWrapper.get(dir, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
        File file = cache.get(new Key() {
            @Override
            public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
                messageDigest.update(url.getBytes(STRING_CHARSET_NAME));
            }
        });
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }

    public static void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }
}
