/*
 * Builds and runs Glide image requests: static helpers add imageMogr2 CDN parameters to image
 * URLs, inspect and warm the memory and disk caches, probe WebP support and decode base64 images,
 * while the nested Builder collects options and turns them into a Glide request. A Builder's
 * terminal call (into, fetch, preload or downloadOnly) runs prepare, which creates the
 * ImageLoadRecord and passes an http model through buildUrl; rewriteUrl may then switch a
 * primary-host URL to the pdic format before a bitmap or drawable request is built.
 * ListenerAdapter forwards Glide callbacks to ImageLoadMonitor, records successful loads in
 * GlideCacheLookup and then calls the caller's Listener. The static preloadUrlMap, signatureMap
 * and byteCache link preloads to later isInMemoryCache lookups, and cached flags and screen
 * metrics are shared by every builder.
 */
package com.valdanor.pinduoduo.glide;

import com.bumptech.glide.Glide2;

import com.bumptech.glide.load.model.ImageLoadRecord;

import com.bumptech.glide.util.Clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melvetor.android.common.build.AppBuildConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.util.ImageUtils;
import com.bumptech.glide.util.StackTraceHelper;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.a.MemoryCacheInfo;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.Target;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.config.model.CdnParams;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkInfo;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkManager;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkTransform;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadMonitor;
import com.valdanor.pinduoduo.glide.monitor.ImageReportManager;
import com.valdanor.pinduoduo.glide.monitor.MonitorSnapshot;
import com.valdanor.pinduoduo.glide.monitor.ReportUtil;
import com.valdanor.pinduoduo.glide.pdic.PdicDecoder;
import com.valdanor.pinduoduo.glide.pdic.PdicDecoderApi;
import com.valdanor.pinduoduo.glide.pdic.PdicInitializer;
import com.valdanor.pinduoduo.glide.priority.DefaultPriority;
import com.valdanor.pinduoduo.glide.priority.DiskConfigFactory;
import com.valdanor.pinduoduo.glide.target.BitmapTarget;
import com.valdanor.pinduoduo.glide.target.ImageTarget;
import com.valdanor.pinduoduo.glide.transform.FitXYTransformation;
import com.valdanor.pinduoduo.glide.transform.UrlTransformation;
import com.valdanor.pinduoduo.glide.util.GlideCacheLookup;
import com.valdanor.pinduoduo.glide.util.ImageQualityUtil;
import com.valdanor.pinduoduo.glide.util.SizeUtil;
import com.valdanor.pinduoduo.glide.util.TitanConfigHelper;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every field and method here is static, so the caches, counters and flags below are shared by all
 * callers and all Builder instances in the process.
 */
public class GlideUtils {

    /**
     * Cached outcome of isWebpSupport; once true, later calls return at once, while false only
     * means no probe has succeeded yet in this process.
     */
    private static boolean webpSupported;
    /**
     * Set by rewriteUrl when the first pdic rewrite matches, so decoder initialisation is started
     * only once; after that rewriteUrl keeps the original URL for as long as PdicInitializer holds
     * no decoder.
     */
    private static boolean soLoadTriggered = false;
    /**
     * Public switch read while building CDN URLs, where it appends 9999%3E after thumbnail widths,
     * and by the ImageSize constructors; those constructors run once when the enum is first used,
     * so changing this flag later does not alter ImageSize widths.
     */
    public static boolean enlargeOnly = false;
    /**
     * Pixel width filled lazily by getScreenWidth; 0 means it has not been read yet.
     */
    private static int screenWidthPx = 0;
    /**
     * Density filled lazily by getScreenDensityDpi; it stays 0 if the lookup throws, so the next
     * call tries again.
     */
    private static int screenDensityDpi = 0;
    /**
     * Counter behind Builder.loadId: initPageParams takes getAndIncrement, so the first builder
     * gets 0 and each new builder the next value.
     */
    private static final AtomicLong loadIdSeq = new AtomicLong(0);
    /**
     * Default listener of every Builder; both callbacks return false, which ListenerAdapter hands
     * back to Glide so Glide applies its normal handling of the resource or error.
     */
    private static final Listener EMPTY_LISTENER = new Listener() {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Alias table from a host+path key to the full URL preloaded for it, read by isInMemoryCache;
     * once it holds 20 entries the next URL preload empties it completely before adding its own
     * entry.
     */
    private static final HashMap<String, String> preloadUrlMap = new HashMap<>(8);

    /**
     * Each call returns a fresh Builder; a context for which Glide.with throws still yields a
     * builder whose terminal calls only log.
     */
    public static <T> Builder<T> with(Context context) {
        return new Builder<>(context);
    }

    public static <T> Builder<T> with(Fragment fragment) {
        return new Builder<>(fragment);
    }

    public static void clear(View view) {
        Glide.clear(view);
    }

    /**
     * Does nothing before Glide is set up, so it does not trigger Glide initialisation; it clears
     * Glide's memory cache and GlideCacheLookup's memory records together so the two stay in step.
     */
    public static void clearMemory(Context context) {
        if (Glide.isSetup()) {
            Logger2.d("Image.GlideUtils", "clearMemory");
            Glide.get(context).clearMemory();
            GlideCacheLookup.clearMemory();
        }
    }

    /**
     * Returns without clearing when the AB flag isPageCloseClearMemory is true; otherwise
     * identical to clearMemory.
     */
    public static void clearMemoryGray(Context context) {
        if (GlideAbConfig.getInstance().isPageCloseClearMemory()) return;
        clearMemory(context);
    }

    /**
     * Once Glide is set up the level is passed to it, but GlideCacheLookup is cleared only from
     * TRIM_MEMORY_MODERATE (60) upward, e.g. level 80 (complete) clears it while 20 (UI hidden)
     * does not.
     */
    public static void trimMemory(Context context, int level) {
        if (Glide.isSetup()) {
            Logger2.d("Image.GlideUtils", "trimMemory, level:" + level);
            Glide.get(context).trimMemory(level);
            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                GlideCacheLookup.clearMemory();
            }
        }
    }

    /**
     * Keeps disk work off the main thread: on the main looper the task is posted to the image IO
     * pool and the call returns at once, on any other thread it runs synchronously. With
     * clearDiskCache false the task only logs its elapsed time.
     */
    public static void clearDiskCache(final Context context, final com.bumptech.glide.load.engine.diskcache.DiskCacheConfig config, final boolean clearDiskCache) {
        try {
            final Runnable runnable = new NoLogRunnable() {
                @Override
                public void run() {
                    long start = Clock.now();
                    if (clearDiskCache) {
                        GlideCacheLookup.clearDiskCache(context);
                    }
                    Logger2.d("Image.GlideUtils", "clearDiskCache, cost:" + Clock.elapsedSince(start));
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideUtils#clearDiskCache", runnable);
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            Logger2.d("Image.GlideUtils", "clearDiskCache, e:" + e);
        }
    }

    /**
     * Registers cdnUrl's host+path as an alias of imageUrl and preloads imageUrl at a square size;
     * a size of 0 or less becomes half the screen width, e.g. 540x540 on a 1080 px wide screen. A
     * null context or an empty URL returns without doing anything.
     */
    public static void preloadImageIntoMemoryCache(Context context, String cdnUrl, String imageUrl, int size) {
        if (context == null || TextUtils.isEmpty(cdnUrl) || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        int limitSize = 20;
        if (preloadUrlMap.size() >= limitSize) {
            preloadUrlMap.clear();
        }

        /*
         * safely get url host and path
         */
        try {
            // If parsing throws, cdnUrl keeps its full original text and that becomes the key. A
            // URL without a host yields the text "null" followed by the path, because a null host
            // is concatenated as a string.
            Uri uri = Uri.parse(cdnUrl);
            cdnUrl = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "preloadImageIntoMemoryCache occur e:" + e + ", cdnUrl:" + cdnUrl);
        }

        // The alias is stored before the request starts, so isInMemoryCache can resolve it while
        // the preload is still in flight.
        SafeCollections.put(preloadUrlMap, cdnUrl, imageUrl);
        if (size <= 0) {
            size = getScreenWidth() / 2;
        }
        // Requests disk strategy NONE, but buildUrl replaces it with SOURCE for an http imageUrl
        // that contains .gif or .webp and has no query string.
        GlideUtils.with(context)
                .load(imageUrl)
                .override(size, size)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .preload();
    }

    /**
     * Maps a host+path key to the MD5 hex of the bytes preloaded for it; isInMemoryCache consults
     * it before preloadUrlMap, and it is emptied once it holds more than 20 entries, i.e. on the
     * preload that finds 21.
     */
    private static final Map<String, String> signatureMap = new ConcurrentHashMap<>();
    /**
     * Raw bytes of recent byte preloads keyed by host+path, in a Glide LruCache created with size
     * 4, so a later memory-cache hit can return the bytes as the MemoryCacheInfo payload.
     */
    private static final com.bumptech.glide.util.LruCache<String, byte[]> byteCache = new com.bumptech.glide.util.LruCache<>(4);

    /**
     * Byte variant of the preload: the MD5 of the bytes becomes the request signature, so
     * identical content maps to one cache entry, and both signature and bytes are remembered under
     * cdnUrl's host+path. A width of 0 or less becomes half the screen width, and the record is
     * marked as a prefetch when this runs off the main thread.
     */
    public static void preloadImageIntoMemoryCache(Context context, String cdnUrl, byte[] bytes, int width) {
        if (context == null || TextUtils.isEmpty(cdnUrl) || bytes == null || bytes.length == 0) {
            Logger2.d("Image.GlideUtils", "preloadImageIntoMemoryCache return, cdnUrl:" + cdnUrl);
            return;
        }
        /*
         * safely get url host and path
         */
        try {
            Uri uri = Uri.parse(cdnUrl);
            cdnUrl = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "preloadImageIntoMemoryCache occur e:" + e + ", cdnUrl:" + cdnUrl);
        }

        if (width <= 0) {
            width = getScreenWidth() / 2;
        }
        String sign = ImageUtils.md5Hex(bytes);
        if (SafeCollections.size(signatureMap) > 20) {
            signatureMap.clear();
        }

        // The signature map and the byte cache are written under the same key so isInMemoryCache
        // can pair a cache hit with its bytes.
        SafeCollections.put(signatureMap, cdnUrl, sign);
        byteCache.put(cdnUrl, bytes);

        GlideUtils.with(context)
                .load(bytes)
                .signature(sign)
                .override(width, width)
                .childThreadPreload()
                .preload();
    }

    /**
     * Main-thread only. Looks the URL up in three steps: a byte preload found in signatureMap
     * (queried by its MD5, with bytes from byteCache attached on a hit), then an alias from
     * preloadUrlMap queried by the full preloaded URL, then the URL's own host+path. Empty,
     * watermarked and /blur/ URLs, and a null context, give a new MemoryCacheInfo(false).
     */
    public static MemoryCacheInfo isInMemoryCache(Context context, String imageUrl) {
        ImageUtils.assertMainThread();
        if (TextUtils.isEmpty(imageUrl)) {
            Logger2.d("Image.GlideUtils", "isInMemoryCache not satisfied for empty, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }
        // Matched as plain substrings anywhere in the URL, so a query value containing "watermark"
        // also makes the lookup a miss.
        if (imageUrl.contains("watermark") || imageUrl.contains("/blur/")) {
            Logger2.d("Image.GlideUtils", "isInMemoryCache not satisfied for watermark or blur, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }

        /*
         * safely get url host and path
         */
        String urlHostPath = imageUrl;
        try {
            Uri uri = Uri.parse(imageUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "isInMemoryCache occur e:" + e + ", url:" + imageUrl);
        }

        if (context == null || TextUtils.isEmpty(urlHostPath)) {
            Logger2.d("Image.GlideUtils", "isInMemoryCache context or urlHostPath illegality, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }

        String signature = SafeCollections.get(signatureMap, urlHostPath);
        if (!TextUtils.isEmpty(signature)) {
            // The second argument is true only on this signature path; the alias and host+path
            // paths below pass false.
            MemoryCacheInfo info = GlideCacheLookup.getMemoryCacheInfo(signature, true);

            if (info.isInMemoryCache()) {

                // Bytes are attached only on a hit and only while byteCache still has them; after
                // eviction from the four-entry cache the result reports a hit with no payload.
                byte[] rawData = byteCache.get(urlHostPath);
                if (rawData != null && rawData.length > 0) {
                    info.setPayload(rawData);
                }
            }
            return info;
        }

        // Reached only when no byte signature is stored for the key, so a byte preload shadows a
        // URL preload of the same host+path.
        String realUrl = SafeCollections.get(preloadUrlMap, urlHostPath);
        if (!TextUtils.isEmpty(realUrl)) {
            return GlideCacheLookup.getMemoryCacheInfo(realUrl, false);
        } else {
            return GlideCacheLookup.getMemoryCacheInfo(urlHostPath, false);
        }
    }

    /**
     * The limit argument has no effect; the call delegates to the two-argument form.
     */
    @Deprecated
    public static List<MemoryCacheInfo> getMemoryCacheInfoList(Context context, String imageUrl, int limit) {
        return getMemoryCacheInfoList(context, imageUrl);
    }

    /**
     * Main-thread only. Applies the same input filters as isInMemoryCache but answers with a list,
     * empty for rejected input, and queries GlideCacheLookup by host+path directly without
     * consulting signatureMap or preloadUrlMap.
     */
    public static List<MemoryCacheInfo> getMemoryCacheInfoList(Context context, String imageUrl) {
        ImageUtils.assertMainThread();
        if (context == null || TextUtils.isEmpty(imageUrl)) {
            Logger2.d("Image.GlideUtils", "getMemoryCacheInfoList context or imageUrl illegality, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        if (imageUrl.contains("watermark") || imageUrl.contains("/blur/")) {
            Logger2.d("Image.GlideUtils", "getMemoryCacheInfoList not satisfied for watermark or blur, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        /*
         * safely get url host and path
         */
        String urlHostPath = imageUrl;
        try {
            Uri uri = Uri.parse(imageUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "getMemoryCacheInfoList e:" + e + ", imageUrl:" + imageUrl);
        }

        if (TextUtils.isEmpty(urlHostPath)) {
            Logger2.d("Image.GlideUtils", "getMemoryCacheInfoList urlHostPath illegality, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        return GlideCacheLookup.getMemoryCacheInfoList(urlHostPath);
    }

    /**
     * Main-thread only. If the URL is cached and transformId is given, the cached entry's
     * transformation id decides the branch; whichever branch runs, the builder is then passed to
     * into(view) with DiskCacheStrategy.ALL at the end. A null context or an empty URL returns
     * before any request.
     */
    public static void tryToLoadImageFromMemoryCache(final Context context, final ImageView view,
                                                     final String imageOriginUrl, String transformId,
                                                     final ImageCallback callback) {
        ImageUtils.assertMainThread();
        if (context == null || TextUtils.isEmpty(imageOriginUrl)) {
            Logger2.i("Image.GlideUtils", "don't match compulsive condition");
            return;
        }
        // falls back unless the cached image was made with a different transform id
        boolean matchTransformId = true;
        final MemoryCacheInfo compulsive = isInMemoryCache(context, imageOriginUrl);
        if (compulsive.isInMemoryCache() && !TextUtils.isEmpty(transformId)) {
            matchTransformId = SafeCollections.equalsSafe(transformId, (Object) compulsive.transformationId());
        }

        final Builder<String> binder = GlideUtils.with(context);
        // In the fallback branch the callback receives this builder before into runs below, so
        // whatever it sets on it, such as the model, applies to that load; if it sets no model,
        // into(ImageView) shows the error drawable.
        if (matchTransformId && callback != null) {
            Logger2.i("Image.GlideUtils", "minimum guarantee to load image");
            callback.onFallback(binder, imageOriginUrl);
        } else {
            Logger2.i("Image.GlideUtils", "use memory cache to load image");
            // Cache branch: the cached width, height, real URL and a UrlTransformation carrying
            // the cached transformation id are reproduced so the request matches the memory-cache
            // entry.
            binder.override(compulsive.width(), compulsive.height()).load(compulsive.realLoadUrl()).listener(
                    new Listener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            // The callback gets the builder, but nothing here loads it again, so
                            // showing a fallback image is left to the callback.
                            if (callback != null) {
                                callback.onFallback(binder, imageOriginUrl);
                            }
                            return false;
                        }

                        // Returning true below stops Glide from setting the resource on the view;
                        // the callback instead receives a mutable ARGB_8888 copy, leaving the
                        // cached bitmap unmodified. A resource that is not a GlideBitmapDrawable
                        // reaches neither the view nor the callback.
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache,
                                                       boolean isFirstResource) {
                            /*
                             * Extract bitmap to transform by ourself
                             */
                            if (resource instanceof GlideBitmapDrawable) {
                                if (callback != null) {
                                    Bitmap origin = ((GlideBitmapDrawable) resource).getBitmap();
                                    if (origin != null) {
                                        Bitmap bitmap = origin.copy(Bitmap.Config.ARGB_8888, true);
                                        callback.onLoaded(view, bitmap, compulsive.realLoadUrl());
                                    } else {
                                        Logger2.e("Image.GlideUtils", "occur unknow error, toTransformBitmap null");
                                        // With a null bitmap the builder is handed to the fallback
                                        // and loaded into the view again from inside this
                                        // callback.
                                        callback.onFallback(binder, imageOriginUrl);
                                        binder.diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
                                    }
                                }
                            }
                            return true;
                        }
                    }).transform(new UrlTransformation(compulsive.transformationId()));
        }
        binder.diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
    }

    /**
     * Expects a background thread, asserted only in debug builds. Returns the disk source-cache
     * path for url, or null. A URL with a query has it stripped and several CDN variants probed in
     * turn; a URL without '?' is looked up as given.
     */
    public static String getResourceFromSourceCache(Context context, String url) {
        if (context == null || url == null) {
            Logger2.d("Image.GlideUtils", "getResourceFromSourceCache context or url null, url:" + url);
            return null;
        }
        if (AppBuildConfig.debugMode) {
            ImageUtils.assertBackgroundThread();
        }
        String diskCachePath = null;
        int questionPos = url.indexOf("?");
        if (questionPos != -1) {
            String targetUrl = SafeIndexUtils.safeSubstringRange(url, 0, questionPos);
            String convertUrl = targetUrl + "?imageMogr2/format/webp/quality/50/thumbnail/"
                    + (getScreenWidth() >= 1080 ? 375 : 240) + "x";
            if (enlargeOnly) {
                convertUrl += "9999%3E";
            }
            diskCachePath = GlideCacheLookup.getSourceCacheFilePath(context, convertUrl);
            if (diskCachePath == null) {
                // On a miss, each configured CdnParams with quality 1 to 100 and a positive
                // thumbnail is tried in list order and the first hit returns; null or out-of-range
                // entries are skipped. With no list configured, a single fallback at quality 70
                // and thumbnail 500x is tried.
                List<CdnParams> diskLoadParamsList = GlideOptimizeParams.getInstance().getCdnParamsList();
                if (!EmptyCheck.isEmpty(diskLoadParamsList)) {
                    Iterator iterator = SafeCollections.iterator(diskLoadParamsList);
                    while (iterator.hasNext()) {
                        CdnParams cdnParam = (CdnParams) iterator.next();
                        if (cdnParam == null) continue;
                        if (cdnParam.getQuality() <= 0) continue;
                        if (cdnParam.getQuality() > 100) continue;
                        if (cdnParam.getThumbnail() <= 0) continue;

                        convertUrl = targetUrl + "?imageMogr2/format/webp/quality/" + cdnParam.getQuality() + "/thumbnail/" + cdnParam.getThumbnail() + "x";
                        if (enlargeOnly) {
                            convertUrl += "9999%3E";
                        }
                        diskCachePath = GlideCacheLookup.getSourceCacheFilePath(context, convertUrl);
                        if (diskCachePath != null) {
                            Logger2.i("Image.GlideUtils", "getResourceFromSourceCache diskCachePath:"
                                    + diskCachePath + ", url:" + url + ", convertUrl:" + convertUrl);
                            return diskCachePath;
                        }
                    }
                } else {
                    convertUrl = targetUrl + "?imageMogr2/format/webp/quality/70/thumbnail/500x";
                    if (enlargeOnly) {
                        convertUrl += "9999%3E";
                    }
                    diskCachePath = GlideCacheLookup.getSourceCacheFilePath(context, convertUrl);
                }
            }
            if (diskCachePath != null) {
                Logger2.i("Image.GlideUtils", "getResourceFromSourceCache diskCachePath:"
                        + diskCachePath + ", url:" + url + ", convertUrl:" + convertUrl);
            }
        } else {
            diskCachePath = GlideCacheLookup.getSourceCacheFilePath(context, url);
            if (diskCachePath != null) {
                Logger2.i("Image.GlideUtils", "getResourceFromSourceCache diskCachePath:"
                        + diskCachePath + ", url:" + url);
            }
        }
        return diskCachePath;
    }

    /**
     * Only the text after the first "base64," is decoded, so a data-URI prefix is dropped; strings
     * without that marker are logged and ignored. The MD5 of the decoded bytes is the signature,
     * so the same image reuses one cache entry, and the desired size applies only when both values
     * are positive.
     */
    public static void preloadBase64StringImageResource(Context context, String base64String, int outWidth, int outHeight) {
        if (context == null || TextUtils.isEmpty(base64String)) {
            Logger2.i("Image.GlideUtils", "don't match compulsive condition");
            return;
        }

        int offset = base64String.indexOf("base64,");
        if (offset != -1) {
            byte[] bytes = Base64Util.decode(SafeIndexUtils.safeSubstring(base64String, offset + SafeCollections.length("base64,")));
            if (bytes == null || bytes.length == 0) {
                Logger2.d("Image.GlideUtils", "preloadBase64StringImageResource Base64.decode failed, base64String:" + base64String);
                return;
            }
            String signature = ImageUtils.md5Hex(bytes);
            GlideUtils.with(context).load(bytes).decodeDesiredSize(outWidth, outHeight).signature(signature).preload();
        } else {
            Logger2.d("Image.GlideUtils", "preloadBase64StringImageResource isn't match, base64String:" + base64String);
        }
    }

    /**
     * Same decoding and signature as preloadBase64StringImageResource, but loads into imageView
     * without a size override; a null imageView is logged by into(ImageView).
     */
    public static void loadBase64StringImageResource(Context context, ImageView imageView, String base64String) {
        if (context == null || TextUtils.isEmpty(base64String)) {
            Logger2.i("Image.GlideUtils", "don't match compulsive condition");
            return;
        }

        int offset = base64String.indexOf("base64,");
        if (offset != -1) {
            byte[] bytes = Base64Util.decode(SafeIndexUtils.safeSubstring(base64String, offset + SafeCollections.length("base64,")));
            if (bytes == null || bytes.length == 0) {
                Logger2.d("Image.GlideUtils", "loadBase64StringImageResource Base64.decode failed, base64String:" + base64String);
                return;
            }
            String signature = ImageUtils.md5Hex(bytes);
            GlideUtils.with(context).load(bytes).signature(signature).into(imageView);
        } else {
            Logger2.d("Image.GlideUtils", "loadBase64StringImageResource isn't match, base64String:" + base64String);
        }
    }

    /**
     * True when the disk source cache holds the exact url, otherwise when its host+path passes
     * ImageBusiness.isAllowedHost; a null context or url gives false.
     */
    public static boolean isExistsLocalImageCache(Context context, String url) {
        if (context == null || url == null) {
            Logger2.d("Image.GlideUtils", "isExistsLocalImageCache don't match compulsive condition, url:" + url);
            return false;
        }
        boolean isCache = false;
        String cacheFilePath = GlideCacheLookup.getSourceCacheFilePath(context, url);
        if (cacheFilePath != null) {
            isCache = true;
        } else {
            /*
             * judge url whether the component package file ?
             */
            isCache = isComponentPackageFile(url);
        }
        return isCache;
    }

    /**
     * Returns the same answer as the two-argument form for the same context and url.
     */
    public static boolean isExistsLocalImageCache(Context context, String url, com.bumptech.glide.load.engine.diskcache.DiskCacheConfig config) {
        if (context == null || url == null) {
            Logger2.d("Image.GlideUtils", "isExistsLocalImageCache with CacheConfig don't match compulsive condition, url:" + url);
            return false;
        }
        boolean isCache = false;
        String cacheFilePath = GlideCacheLookup.getSourceCacheFilePath(context, url);
        if (cacheFilePath != null) {
            isCache = true;
        } else {
            /*
             * judge url whether the component package file ?
             */
            isCache = isComponentPackageFile(url);
        }
        return isCache;
    }

    private static boolean isComponentPackageFile(String url) {
        URI uri = null;
        try {
            uri = URI.create(url);
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "isFromComponentPackage URI.create occur e:" + e + ", url:" + url);
        }
        if (uri == null) return false;
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) return false;
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) return false;
        host = host + path;

        return ImageBusiness.isAllowedHost(host);
    }

    /**
     * Probes WebP decoding and stores success in an MMKV store per process name. A stored
     * key_is_webp_support entry counts as support whatever its value. Each call that probes
     * increments key_webp_retry_count, and once that count exceeds 3, i.e. after four probes,
     * later calls return false without probing.
     */
    public static boolean isWebpSupport() {
        if (webpSupported) {
            return true;
        }

        MmkvSharedPreferences mmkvSharedPreferences = new MmkvFactory.MmkvBuilder(ConfigType.Image, "module_pdd_glide").setProcessMode(MmkvFactory.ProcessMode.appendProcessName).build();
        webpSupported = mmkvSharedPreferences.containsKey("key_is_webp_support");
        Logger2.i("Image.GlideUtils", "isWebpSupport:" + webpSupported);
        if (!webpSupported) {
            int retryCount = mmkvSharedPreferences.getInt("key_webp_retry_count", 0);
            if (retryCount > 3) {
                return false;
            }
            try {
                String base64WebpHead = "data:image/webp;base64,UklGRlAAAABXRUJQVlA4WAoAAAAQAAAADwAADwAAQUxQSBIAAAABBxAR/Q8ABOH/3EFE/1MDAABWUDggGAAAADABAJ0BKhAAEAACACYlpAADcAD+/PQAAA==";
                // skip the "data:image/webp;base64," prefix
                String base64Webp = base64WebpHead.substring(23);
                byte[] decodeData = Base64Util.decode(base64Webp);
                if (decodeData != null) {
                    // Only the bounds are decoded (inJustDecodeBounds), so no pixels are
                    // allocated; the probe counts as successful only when both reported dimensions
                    // are 16, and any exception leaves the result false.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(decodeData, 0, decodeData.length, options);
                    if (options.outHeight == 16 && options.outWidth == 16) {
                        webpSupported = true;
                        mmkvSharedPreferences.putBoolean("key_is_webp_support", true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mmkvSharedPreferences.putInt("key_webp_retry_count", retryCount + 1);
        }
        return webpSupported;
    }

    /**
     * Reads densityDpi from the application context on first use; an exception is swallowed and
     * leaves 0, which inDensity then stores as is.
     */
    private static int getScreenDensityDpi() {
        if (screenDensityDpi == 0) {
            try {
                screenDensityDpi = NewBaseApplication.getContext().getResources().getDisplayMetrics().densityDpi;
                Logger2.i("Image.GlideUtils", "getScreenDensityDpi:" + screenDensityDpi);
            } catch (Exception e) {
            }
        }
        return screenDensityDpi;
    }

    private static boolean hasQueryString(String url) {
        return url.contains("?");
    }

    /**
     * Substring match anywhere, so a.webp.jpg or a query containing .gif counts too; callers leave
     * such URLs without CDN size parameters.
     */
    private static boolean isGifOrWebp(String url) {
        return url.contains(".gif") || url.contains(".webp");
    }

    /**
     * True when the URL already has a query or looks like GIF/WebP; the deprecated URL helpers
     * return such URLs unchanged.
     */
    private static boolean isQueryOrGif(String url) {
        return hasQueryString(url) || isGifOrWebp(url);
    }

    /**
     * Returns ImageBusiness headers for the context, or a new empty map when context is null or
     * the call throws; Builder reads page_sn from it and passes the map on to the load record.
     */
    private static Map<String, String> getPageSnHeaders(Context context) {
        if (context != null) {
            try {
                return ImageBusiness.getHeaders(context);
            } catch (Exception e) {
                Logger2.e("Image.GlideUtils", "getPageSn occur e: " + e);
            }
        }
        return new HashMap<>();
    }

    /**
     * check cdn domain.
     */
    public static boolean checkTencentyunOsUrl(String src) {
        // Only strings starting with "http" can pass, which includes https. The host is extracted
        // by ImageUtils.extractHost when the isFixStartupAnr AB flag is on, otherwise by
        // UrlUtil.getHost, and must be a trusted host in GlideConfigManager.
        if(TextUtils.isEmpty(src) || !src.startsWith("http")) {
            return false;
        }
        String urlHost;
        if(GlideAbConfig.getInstance().isFixStartupAnr()){
            urlHost = ImageUtils.extractHost(src);
        }else {
            urlHost = UrlUtil.getHost(src);
        }
        return GlideConfigManager.getInstance().isTrustedHost(urlHost);
    }

    public static String getCropUrlForMicroMessenger(String src, int cropWidth, int cropHeight) {
        String destUrl = src;
        if (TextUtils.isEmpty(src)) {
            return destUrl;
        }
        if (cropWidth <= 0 || cropHeight <= 0) {
            Logger2.d("Image.GlideUtils", "getCropUrlForMicroMessenger cropWidth:" + cropWidth + ", cropHeight:" + cropHeight
                    + " invalid, url:" + src);
            return destUrl;
        }
        if (isGifOrWebp(src)) {
            return destUrl;
        }

        if (checkTencentyunOsUrl(src)) {
            StringBuilder sb = new StringBuilder(src);
            if (src.contains("imageMogr2")) {
                if (!src.contains("/crop/")) {
                    sb.append("/quality/").append(60);
                    sb.append("/crop/").append(cropWidth).append('x').append(cropHeight);
                }
            } else {
                sb.append("?").append("imageMogr2");
                sb.append("/quality/").append(60);
                sb.append("/crop/").append(cropWidth).append('x').append(cropHeight);
            }
            destUrl = sb.toString();
        }

        return destUrl;
    }

    public static String getForceSizeUrl(String src, int forceWidth, int forceHeight) {
        String destUrl = src;
        if (TextUtils.isEmpty(src)) {
            return destUrl;
        }
        if (forceWidth <= 0 || forceHeight <= 0) {
            Logger2.d("Image.GlideUtils", "getForceSizeUrl forceWidth:" + forceWidth + ", forceHeight:" + forceHeight
                    + " invalid, url:" + src);
            return destUrl;
        }
        if (isGifOrWebp(src)) {
            return destUrl;
        }

        if (checkTencentyunOsUrl(src)) {
            StringBuilder sb = new StringBuilder(src);
            if (src.contains("imageMogr2")) {
                if (!src.contains("/thumbnail/")) {
                    sb.append("/quality/").append(60);
                    sb.append("/thumbnail/").append(forceWidth).append('x').append(forceHeight).append('!');
                }
            } else {
                sb.append("?").append("imageMogr2").append("/format/webp");
                sb.append("/quality/").append(60);
                sb.append("/thumbnail/").append(forceWidth).append('x').append(forceHeight).append('!');
            }
            destUrl = sb.toString();
        }

        return destUrl;
    }

    /**
     * Uses the FULL_SCREEN width (800, or 720 on screens under 1080 px) and passes the quality
     * through adjustQuality; the four-argument form runs adjustQuality on that value again.
     */
    public static String getWebpSupportUrl(String imageUrl, int quality) {
        return getWebpSupportUrl(imageUrl, ".webp", ImageSize.FULL_SCREEN.getWidth(), ImageQualityUtil.adjustQuality(quality, true));
    }

    public static String getWebpSupportUrl(String imageUrl, int maxWidth, int quality) {
        return getWebpSupportUrl(imageUrl, ".webp", maxWidth, ImageQualityUtil.adjustQuality(quality, true));
    }

    @Deprecated
    public static String getWebpSupportUrl(String imageUrl, String tag, int maxWidth, int quality) {
        String destUrl = imageUrl;
        if (TextUtils.isEmpty(imageUrl) || isQueryOrGif(imageUrl) || !GlideUtils.checkTencentyunOsUrl(imageUrl)) {
            return destUrl;
        }

        StringBuilder sb = new StringBuilder(imageUrl);
        if (!imageUrl.endsWith("?")) {
            sb.append("?");
        }
        sb.append("imageMogr2");
        if (isWebpSupport() && canUseWebpFormat(imageUrl)) {
            sb.append("/format/webp");
        }

        sb.append("/quality/").append(ImageQualityUtil.adjustQuality(quality, true));
        if (maxWidth != -1) {
            sb.append("/thumbnail/").append(maxWidth).append("x");
        }
        if (enlargeOnly) {
            sb.append("9999%3E");
        }
        destUrl = sb.toString();
        return destUrl;
    }

    /**
     * 计算水印尺寸
     */
    public static String modifyTencentYunWaterMark(String watermark, int wmSize) {
        // Expects the watermark text to carry a Base64 segment starting one character after
        // "image" and ending at the next '/'. That segment is decoded,
        // "?imageMogr2/thumbnail/!<wmSize>p" is appended, and the re-encoded text replaces it.
        // Offsets after dx/ and dy/ are then scaled by wmSize percent with integer division, e.g.
        // dx/15 at wmSize 50 becomes dx/7.
        try {
            if (!TextUtils.isEmpty(watermark) && wmSize > 0) {
                String wm = watermark.substring(watermark.indexOf("image") + 6);
                int pathIndex = wm.indexOf("/");
                if (pathIndex != -1) {
                    wm = wm.substring(0, pathIndex);
                }

                byte[] decodeBytes = Base64Util.decode(wm);
                if (decodeBytes != null && decodeBytes.length > 1) {
                    String value = new String(decodeBytes) + "?imageMogr2/thumbnail/!" + wmSize + "p";
                    byte[] encodeBytes = value.getBytes(Charset.defaultCharset());
                    String encode = ImageUtils.base64Encode(encodeBytes);
                    watermark = watermark.replace(wm, encode);

                    if (watermark.indexOf("dx/") != -1) {
                        int dxStart = watermark.indexOf("dx/");
                        int dyStart = watermark.indexOf("dy/");
                        String intDx = watermark.substring(dxStart + 3);
                        if (intDx.indexOf("/") != -1) {
                            intDx = intDx.substring(0, intDx.indexOf("/"));
                        }
                        int newDx = NumberParser.parseInt(intDx) * wmSize / 100;
                        String strDy = watermark.substring(dyStart + 3);
                        if (strDy.indexOf("/") != -1) {
                            strDy = strDy.substring(0, strDy.indexOf("/"));
                        }
                        int newDy = NumberParser.parseInt(strDy) * wmSize / 100;
                        watermark = watermark.replace("dx/" + intDx, "dx/" + newDx);
                        watermark = watermark.replace("dy/" + strDy, "dy/" + newDy);
                    }
                    return watermark;
                }
            }
            // An empty watermark, a non-positive wmSize or a decoded segment of at most one byte
            // yields an empty string; an exception instead returns the watermark as modified so
            // far.
            return "";
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "modifyTencentYunWaterMark occur e:%s, percent:%d, watermark:%s", e.toString(), Integer.valueOf(wmSize), watermark);
            return watermark;
        }
    }

    /**
     * Builds a CDN watermark URL. Returns the URL unchanged when it is empty, has a query or looks
     * like GIF/WebP; unlike buildUrl it does not check the host. Without a watermark WebP goes in
     * the main stage; with one, the watermark follows a '|' and WebP moves to a trailing
     * |imageMogr2/format/webp stage. The width is rounded by SizeUtil.roundSize first.
     */
    @Deprecated
    public static String getTencentYunWaterMarkUrl(
            String imageUrl,
            int maxWidth,
            int quality,
            int wmSize,
            String watermark) {

        String destUrl = imageUrl;
        if (TextUtils.isEmpty(imageUrl) || isQueryOrGif(imageUrl)) {
            return destUrl;
        }

        boolean hasWatermark = !TextUtils.isEmpty(watermark);
        StringBuilder sb = new StringBuilder(imageUrl).append("?")
                .append("imageMogr2");

        if (!hasWatermark && isWebpSupport() && canUseWebpFormat(imageUrl)) {
            sb.append("/format/webp");
        }

        sb.append("/quality/").append(ImageQualityUtil.adjustQuality(quality, true));
        if (maxWidth > 0) {
            int realWidth = SizeUtil.roundSize(maxWidth);
            sb.append("/thumbnail/").append(realWidth).append("x");
        }

        if (hasWatermark) {
            sb.append("|").append(watermark);

            if (isWebpSupport() && canUseWebpFormat(imageUrl)) {
                sb.append("|").append("imageMogr2").append("/format/webp");
            }
        }
        destUrl = sb.toString();
        return destUrl;
    }

    /**
     * Maps a requested width to a CDN width and quality bucket by its ratio to the screen width.
     * The small bucket covers ratios up to split1/6 + 1/3 and the medium bucket up to split2/2 +
     * 1/2; screens at least 1080 px wide use the Wide parameter set. E.g. with split1 0 on a 1080
     * px screen, width 300 gives ratio 0.28, under 0.33, so the small bucket applies.
     */
    public static int[] getWidthAndQuality(int overrideWidth) {
        int distributedWidth;
        int quality;
        if (getScreenWidth() >= 1080) {
            int smallDistributedWidth = GlideOptimizeParams.getInstance().getSizeSmallWide();
            int mediumDistributedWidth = GlideOptimizeParams.getInstance().getSizeMediumWide();
            int largeDistributedWidth = GlideOptimizeParams.getInstance().getSizeLargeWide();
            int smallSizeQuality = GlideOptimizeParams.getInstance().getSmallSizeQualityWide();
            int mediumSizeQuality = GlideOptimizeParams.getInstance().getMediumSizeQualityWide();
            int largeSizeQuality = GlideOptimizeParams.getInstance().getLargeSizeQualityWide();
            // A negative overrideWidth such as an unset -1 gives a negative ratio and so lands in
            // the small bucket.
            if ((float) overrideWidth / getScreenWidth() <= (GlideOptimizeParams.getInstance().getSplit1() * 0.16666666f + 0.33333334f)) {
                distributedWidth = smallDistributedWidth;
                quality = smallSizeQuality;
            } else if ((float) overrideWidth / getScreenWidth() <= (GlideOptimizeParams.getInstance().getSplit2() * 0.5f + 0.5f)) {
                distributedWidth = mediumDistributedWidth;
                quality = mediumSizeQuality;
            } else {
                distributedWidth = largeDistributedWidth;
                quality = largeSizeQuality;
            }
        } else {
            int smallDistributedWidth = GlideOptimizeParams.getInstance().getSizeSmall();
            int mediumDistributedWidth = GlideOptimizeParams.getInstance().getSizeMedium();
            int largeDistributedWidth = GlideOptimizeParams.getInstance().getSizeLarge();
            int smallSizeQuality = GlideOptimizeParams.getInstance().getSmallSizeQuality();
            int mediumSizeQuality = GlideOptimizeParams.getInstance().getMediumSizeQuality();
            int largeSizeQuality = GlideOptimizeParams.getInstance().getLargeSizeQuality();
            if ((float) overrideWidth / getScreenWidth() <= (GlideOptimizeParams.getInstance().getSplit1() * 0.16666666f + 0.33333334f)) {
                distributedWidth = smallDistributedWidth;
                quality = smallSizeQuality;
            } else if ((float) overrideWidth / getScreenWidth() <= (GlideOptimizeParams.getInstance().getSplit2() * 0.5f + 0.5f)) {
                distributedWidth = mediumDistributedWidth;
                quality = mediumSizeQuality;
            } else {
                distributedWidth = largeDistributedWidth;
                quality = largeSizeQuality;
            }
        }
        // Final clamp: a 240 px bucket forces quality 60, otherwise any quality of 80 or more
        // becomes 70, e.g. 85 gives 70 and 75 stays 75.
        if (distributedWidth == 240) {
            quality = 60;
        } else if (quality >= 80) {
            quality = 70;
        }
        return new int[]{distributedWidth, quality};
    }

    /**
     * Called by prepare for http URLs only. Returns the final URL and mutates the builder along
     * the way (quality, thumbWidth, wmSize, watermark, transformations, diskCacheStrategy and
     * record fields), so the prepared flag in prepare keeps it to one run per builder.
     */
    private static String buildUrl(String url, Builder builder) {
        boolean hasQuery = hasQueryString(url);
        // A URL that already has a query is left intact except for the quality experiment rewrite,
        // unless addClientCDNParams was called.
        if (!builder.addClientCdn && hasQuery) {
            //指定quality的，优先走。
            return applyExpQuality(url, builder);
        }

        // GIF or WebP URLs get no CDN parameters and switch disk caching to SOURCE, overriding
        // whatever strategy the caller set.
        if (isGifOrWebp(url)) {
            builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            return url;
        }
        // Untrusted hosts are returned unchanged, so size, quality and watermark settings have no
        // effect on them.
        if (!checkTencentyunOsUrl(url)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);

        boolean refrainWatermark = false;

        int originQuality = builder.quality;
        boolean withoutWatermark;

        // An ImageSize overrides directly set width and quality: thumbWidth comes from it and
        // quality from the screen quality experiment. withoutWatermark is true only here and
        // selects the enlargeOnly size ordering below.
        if (builder.imageSize != null) {
            builder.thumbWidth = builder.imageSize.getWidth();
            originQuality = builder.imageSize.getQuality();
            builder.quality = getQualityExp(builder.imageSize, builder.pageSn);
            withoutWatermark = true;
        } else {
            builder.quality = getQualityExpValue(builder.quality, builder.pageSn);
            withoutWatermark = false;
        }

        // The record keeps the pre-experiment quality, the experiment result and the thumbnail
        // width for reporting.
        if (builder.record != null) {
            builder.record.oldQuality = originQuality;
            builder.record.expQuality = builder.quality;
            builder.record.thumbWidth = builder.thumbWidth;
        }

        // 尝试应用水印
        boolean appliedLocal = false;
        // With local watermarking enabled, a parsable watermark is drawn on the device by a
        // prepended WatermarkTransform and stays out of the URL; otherwise a non-empty watermark
        // is sent to the CDN below.
        if (Glide2.getInstance().isLocalWatermarkEnabled() && !TextUtils.isEmpty(builder.watermark)) {
            appliedLocal = applyLocalWatermark(builder);
        }

        if (!TextUtils.isEmpty(builder.watermark) && !appliedLocal) {
            // 有水印就不支持 webp
            refrainWatermark = true;
        }

        // Nothing in this block is appended unless a CDN setter turned cdnEnabled on, though a CDN
        // watermark is still appended further down.
        if (builder.cdnEnabled) {
            // An existing query here means addClientCdn is set, and the parameters follow it
            // directly without a new '?'.
            if (!hasQuery) {
                sb.append("?").append("imageMogr2");
            }
            // WebP in the main stage needs no CDN watermark, device support, builder.isWebp and
            // canUseWebpFormat all at once.
            boolean useWebp = (!refrainWatermark && isWebpSupport() && builder.isWebp && canUseWebpFormat(url));
            if (useWebp) {
                sb.append("/format/webp");
            }

            sb.append("/quality/").append(builder.quality);

            if (enlargeOnly && withoutWatermark) {
                if (builder.thumbWidth != -1) {
                    sb.append("/thumbnail/").append(builder.thumbWidth).append("x").append("9999%3E");
                } else if (builder.scaleSize != -1) {
                    sb.append("/thumbnail/").append("!").append(builder.scaleSize).append("p");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    sb.append("/crop/").append(builder.cropWidth).append('x').append(builder.cropHeight);
                }
            } else {
                if (builder.scaleSize != -1) {
                    sb.append("/thumbnail/").append("!").append(builder.scaleSize).append("p");
                } else if (builder.thumbWidth != -1) {
                    sb.append("/thumbnail/").append(builder.thumbWidth).append("x");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    sb.append("/crop/").append(builder.cropWidth).append('x').append(builder.cropHeight);
                }
            }

            // Blur uses blurSigma, default 5, so gaussRadius(10) alone adds /blur/10x5.
            if (builder.blurRadius != -1) {
                sb.append("/blur/").append(builder.blurRadius).append("x").append(builder.blurSigma);
            }
        }

        if (refrainWatermark) {

            // wmSize is raised to at least 400, so the default 0 becomes 400; the watermark is
            // then resized to thumbWidth*100/wmSize percent, e.g. width 800 with wmSize 400 gives
            // 200. Without a thumbnail width the watermark is appended unscaled.
            if (builder.wmSize < 400) {
                Logger2.i("Image.GlideUtils", "modify watermark percent, loadId:" + builder.loadId +
                        ", origin wmSize:" + builder.wmSize + ", width:" + builder.thumbWidth);
                builder.wmSize = 400;
            }
            if (builder.thumbWidth > 0) {
                builder.watermark = modifyTencentYunWaterMark(builder.watermark, builder.thumbWidth * 100 / builder.wmSize);
            }
            sb.append("|").append(builder.watermark);

            //使用cdn有水印的兼容 webp
            if (isWebpSupport() && canUseWebpFormat(url)) {
                // This trailing WebP stage checks device support and canUseWebpFormat but not
                // builder.isWebp.
                sb.append("|").append("imageMogr2").append("/format/webp");
            }
            if (builder.record != null) {
                builder.record.cdnWatermark = true;
            }
        }

        return sb.toString();
    }

    /**
     * Parses the watermark into WatermarkInfo; on success it queues a decode of the watermark
     * bitmap if none is cached, prepends a WatermarkTransform in a new array, e.g. [CenterCrop]
     * becomes [WatermarkTransform, CenterCrop], and flags the record. A null parse result or any
     * exception returns false, leaving the watermark to the CDN path.
     */
    private static boolean applyLocalWatermark(Builder builder) {
        try {
            WatermarkInfo info = WatermarkManager.getInstance().parseWatermarkInfo(builder.watermark, builder.record);
            if (info != null) {
                if (!WatermarkManager.getInstance().hasCachedBitmap(info.watermarkUrl)) {
                    WatermarkManager.getInstance().submitDecodeTask(info);
                }
                WatermarkTransform watermarkTransform = new WatermarkTransform(builder.context, info);
                int transformLen = builder.transformations == null ? 0 : builder.transformations.length;
                Transformation[] newTransformations = new Transformation[transformLen + 1];
                newTransformations[0] = watermarkTransform;
                if (transformLen > 0) {
                    System.arraycopy(builder.transformations, 0, newTransformations, 1, builder.transformations.length);
                }
                builder.transformations = newTransformations;
                if (builder.record != null) {
                    builder.record.supportLocalWatermark = true;
                }
                return true;
            }
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "getWatermarkInfo throw:" + e);
        }
        return false;
    }

    /**
     * Quality comes from GlideConfigManager for this ImageSize and page; if that throws, the
     * ImageSize's own quality is used.
     */
    private static int getQualityExp(GlideUtils.ImageSize imageSize, String pageSn) {
        int quality;
        try {
            quality = GlideConfigManager.getInstance().getQualityForScreen(imageSize, pageSn);
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "QualityExperiment occur e: " + e);
            quality = imageSize.getQuality();
        }
        return quality;
    }

    /**
     * Applies the page's quality experiment; if it throws, the input quality is returned
     * unchanged.
     */
    private static int getQualityExpValue(int quality, String pageSn) {
        try {
            quality = GlideConfigManager.getInstance().applyQualityExp(quality, pageSn);
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "QualityExperiment occur e: " + e);
        }
        return quality;
    }

    /**
     * /quality/50 改为 /quality/60
     */
    private static String applyExpQuality(String url, Builder builder) {
        // Rewrites the number after the first /quality/ to the experiment value. Without a page
        // serial, without /quality/, with a non-numeric or zero value, or when the experiment
        // keeps the value, the URL is returned unchanged; e.g. /quality/70 with an experiment
        // result of 65 becomes /quality/65, and the record stores both numbers.
        int oldQuality;
        try {
            if (TextUtils.isEmpty(builder.pageSn)) {
                return url;
            }
            if (url.contains("/quality/")) {
                int start = url.indexOf("/quality/") + "/quality/".length();
                int end = url.indexOf("/", start);
                if (end == -1) {
                    oldQuality = NumberParser.parseIntOr(url.substring(start), 0);
                } else {
                    oldQuality = NumberParser.parseIntOr(url.substring(start, end), 0);
                }
                if (oldQuality > 0) {
                    int newQuality = GlideConfigManager.getInstance().applyQualityExp(oldQuality, builder.pageSn);
                    if (oldQuality == newQuality) {
                        return url;
                    }
                    if (builder.record != null) {
                        builder.record.oldQuality = oldQuality;
                        builder.record.expQuality = newQuality;
                    }
                    url = url.replace("/quality/" + oldQuality, "/quality/" + newQuality);
                }
            }
        } catch (Exception e) {
            Logger2.e("Image.GlideUtils", "getExpQualityUrl occur e: " + e);
        }
        return url;
    }

    /**
     * Reads widthPixels from the application context on first call and caches it; unlike the
     * density lookup there is no exception handling, and the ImageSize constructors call it too.
     */
    private static int getScreenWidth() {
        if (screenWidthPx == 0) {
            screenWidthPx = NewBaseApplication.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidthPx;
    }

    /**
     * Runs on the caller's thread; PdicInitializer receives the decoder only if init succeeded and
     * null otherwise, which makes rewriteUrl keep original URLs.
     */
    private static void initPdicDecoder(Context context) {
        long start = Clock.now();
        PdicDecoderApi decoder = new PdicDecoder();
        decoder.init(context);
        PdicInitializer.setDecoder(decoder.isInitialized() ? decoder : null);
        if (decoder.isInitialized()) {
            Logger2.i("Image.GlideUtils", "init pdic decoder success, cost:" + Clock.elapsedSince(start));
        } else {
            Logger2.i("Image.GlideUtils", "init pdic decoder failed, cost:" + Clock.elapsedSince(start));
        }
    }

    /**
     * Refuses WebP only for URLs ending in .png while Titan is enabled; e.g. a.png gives false
     * with Titan on and true with Titan off.
     */
    private static boolean canUseWebpFormat(String url) {
        return !TitanConfigHelper.isTitanEnabled() || !url.endsWith(".png");
    }

    /**
     * Caller-facing form of Glide's RequestListener; ListenerAdapter returns the listener's answer
     * to Glide, so returning true means the callback has handled the result and Glide does not
     * apply it to the target.
     */
    public interface Listener {

        boolean onException(Exception e, Object model, Target target, boolean isPrimeResource);

        boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache,
                                boolean isPrimeResource);
    }

    /**
     * Optional observer that ListenerAdapter calls after ImageLoadMonitor and before the Listener,
     * with a snapshot made from the load record.
     */
    public interface LoadMonitor {
        void onLoadSucceeded(MonitorSnapshot snapshot,
                             Object resource, Object model,
                             Target target, boolean isFromMemoryCache,
                             boolean isFirstResource);

        void onLoadFailed(MonitorSnapshot snapshot,
                          Exception e, Object model,
                          Target target,
                          boolean isFirstResource);
    }

    /**
     * Callback for tryToLoadImageFromMemoryCache: onLoaded gets a mutable copy of the cached
     * bitmap and the real load URL as sign, while onFallback gets the builder before it is loaded
     * into the view.
     */
    public interface ImageCallback {
        void onLoaded(ImageView imageView, Bitmap bitmap, String sign);

        void onFallback(Builder<String> binder, String imageOriginUrl);
    }

    /**
     * dpi per level, read by Builder.inDensity and stored on the load record beside the device
     * density.
     */
    public enum Density {
        LOW(120),
        MEDIUM(160),
        HIGH(240),
        XHIGH(320),
        XXHIGH(480),
        XXXHIGH(640);

        private final int dpi;

        Density(int dpi) {
            this.dpi = dpi;
        }
    }

    /**
     * Width and quality presets for CDN thumbnails. The constructor shrinks widths on screens
     * under 1080 px (800 to 720, 500 to 400, 375 to 240, 200 to 160) and, with enlargeOnly, sets
     * the 200 and 160 widths to 144; it reads the screen width at enum initialisation, so the
     * application context must already be available then.
     */
    public enum ImageSize {
        FULL_SCREEN(800, 70),
        HALF_SCREEN(500, 60),
        THIRD_SCREEN(375, 50),
        QUARTER_SCREEN(200, 60);

        private int width;
        private int quality;

        ImageSize(int width, int quality) {
            this.width = width;
            this.quality = quality;
            if (getScreenWidth() < 1080) {
                if (width == 800) {
                    this.width = 720;
                } else if (width == 500) {
                    this.width = 400;
                } else if (width == 375) {
                    this.width = 240;
                } else {
                    // Reached by QUARTER_SCREEN, the one constant with none of the widths above,
                    // which becomes 160.
                    this.width = 160;
                }
            }
            if (enlargeOnly && (this.width == 200 || this.width == 160)) {
                this.width = 144;
            }
        }

        public int getWidth() {
            return width;
        }

        /**
         * A width of 240, which THIRD_SCREEN has on narrow screens, forces quality 60 on read and
         * stores it, so its base 50 becomes 60.
         */
        public int getQuality() {
            if (width == 240) {
                this.quality = 60;
            }
            return quality;
        }
    }

    /**
     * Levels for the deprecated quality(QualityLevel), each mapped to a quality from
     * GlideOptimizeParams.
     */
    public enum QualityLevel {
        HALF,
        DEFAULT,
        FAST,
        GOODS_DETAIL
    }

    /**
     * Single-use set of request options. Setters only store values; into, fetch, preload and
     * downloadOnly run prepare, and all but downloadOnly then run rewriteUrl, replacing model with
     * the final URL, so getModel afterwards returns the rewritten value.
     */
    public static class Builder<T> {

        protected final Context context;
        /**
         * Null when Glide.with threw; terminal calls then log and return the model string instead
         * of loading.
         */
        protected RequestManager requestManager;
        private long bizId=0;
        private Map<String, String> pageParams;

        protected String customBizType = "";
        protected String scene = "";

        private DecodeFormat decodeFormat;
        /**
         * Default quality read from GlideOptimizeParams when the builder is created; buildUrl
         * replaces it with the experiment value.
         */
        protected int quality = GlideOptimizeParams.getInstance().getDefaultImageQuality();
        protected int wmSize;
        protected boolean ignoreComponentPackage = false;

        /**
         * RESULT unless changed; buildUrl switches it to SOURCE for GIF/WebP URLs.
         */
        protected DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESULT;
        protected com.bumptech.glide.load.engine.diskcache.DiskCacheConfig cacheConfig = DefaultPriority.getInstance();
        protected boolean nonUsePdic = false;
        protected boolean memoryCacheEnabled = true;

        private ThumbnailBuilder thumbnail;

        protected boolean isWebp = false;
        protected boolean hd = false;
        /**
         * Lets buildUrl add CDN parameters to URLs that already carry a query.
         */
        protected boolean addClientCdn = false;
        protected Transformation<Bitmap>[] transformations = null;
        private int densityLevel = 0;
        private int densityDpi = 0;
        private boolean uniqueGifDecoder = false;
        protected boolean dontTransform = false;
        protected String watermark = "";
        private String pageSn = "";

        protected Drawable placeholderDrawable = null;
        protected Drawable errorDrawable = null;

        /**
         * Turned on by the CDN setters; buildUrl appends size, quality and blur parameters only
         * when it is true.
         */
        protected boolean cdnEnabled = false;
        /**
         * Crop, thumbnail, scale, blur and override values use -1 for unset; buildUrl tests
         * against -1, while buildRequest applies an override only when both sides are positive.
         */
        protected int cropWidth = -1;
        protected int cropHeight = -1;
        protected int thumbWidth = -1;
        protected int scaleSize = -1;
        protected int blurRadius = -1;
        protected int blurSigma = 5;
        protected int overrideWidth = -1;
        protected int overrideHeight = -1;

        protected boolean asBitmap = false;
        protected boolean atMost = false;
        protected Animation animation = null;
        private boolean crossFade = false;

        protected Key signature = null;
        /**
         * String form of the signature, passed to ListenerAdapter so GlideCacheLookup can record
         * which signature a cached entry used.
         */
        private String signatureText;
        protected Listener listener = EMPTY_LISTENER;

        protected Priority priority = Priority.NORMAL;

        /**
         * When set, buildUrl takes thumbnail width and quality from this preset instead of
         * thumbWidth and quality.
         */
        protected ImageSize imageSize;
        protected T model;

        @Deprecated
        protected String businessType;

        private boolean childThreadPreload = false;
        private boolean atFrontOfQueue = false;
        protected Map<String, String> requestHeaders;
        /**
         * Per-load record created in prepare and shared with ImageLoadMonitor and ListenerAdapter;
         * null until prepare runs.
         */
        protected ImageLoadRecord record;
        protected long loadId;

        protected LoadMonitor loadMonitor;
        /**
         * Makes prepare run once, since buildUrl mutates builder fields and would compound them on
         * a second run.
         */
        private boolean prepared = false;

        public T getModel() {
            return model;
        }

        /**
         * Glide.with throws IllegalArgumentException for unusable contexts such as a destroyed
         * activity; the builder then keeps a null requestManager instead of failing.
         * initPageParams also assigns the loadId here.
         */
        public Builder(Context context) {
            RequestManager requestManager;
            try {
                requestManager = Glide.with(context);
            } catch (IllegalArgumentException e) {
                Logger2.e("Image.GlideUtils", "Glide.with(context) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            }
            this.requestManager = requestManager;
            this.context = context;
            initPageParams();
        }

        /**
         * Below Lollipop, animations are removed for any target whose class is not exactly
         * ImageView, so an ImageView subclass loses them while a plain ImageView keeps them.
         */
        private void applyCompat(Object target) {
            if (!target.getClass().equals(ImageView.class) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Logger2.d("Image.GlideUtils", "Low os version, remove animtation");
                crossFade = false;
                animation = null;
            }
        }

        /**
         * Also tolerates NullPointerException from Glide.with; a fragment without a context falls
         * back to the application context.
         */
        public Builder(Fragment fragment) {
            RequestManager requestManager;
            try {
                requestManager = Glide.with(fragment);
            } catch (IllegalArgumentException e) {
                Logger2.e("Image.GlideUtils", "Glide.with(fragment) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            } catch(NullPointerException e){
                Logger2.e("Image.GlideUtils", "Glide.with(fragment) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            }
            this.requestManager = requestManager;
            Context context = fragment.getContext();
            if (context == null) {
                Logger2.e("Image.GlideUtils", "fragment.getContext null, use Application instead");
                context = NewBaseApplication.getContext();
            }
            this.context = context;
            initPageParams();
        }

        /**
         * Copies only part of the state: model, cdnEnabled, imageSize, pageSn, pageParams,
         * requestHeaders, thumbnail and loadMonitor are not copied, and loadId stays 0 because
         * initPageParams is not called. The transformations array and record are shared with the
         * source, not duplicated.
         */
        public Builder(Builder builder) {
            this.context = builder.context;
            this.requestManager = builder.requestManager;

            this.quality = builder.quality;

            this.diskCacheStrategy = builder.diskCacheStrategy;
            this.memoryCacheEnabled = builder.memoryCacheEnabled;

            this.isWebp = builder.isWebp;

            this.hd = builder.hd;
            this.transformations = builder.transformations;
            this.watermark = builder.watermark;

            this.placeholderDrawable = builder.placeholderDrawable;
            this.errorDrawable = builder.errorDrawable;

            this.thumbWidth = builder.thumbWidth;
            this.overrideWidth = builder.overrideWidth;
            this.overrideHeight = builder.overrideHeight;

            this.asBitmap = builder.asBitmap;
            this.animation = builder.animation;

            this.signature = builder.signature;
            this.signatureText = builder.signatureText;
            this.priority = builder.priority;
            this.wmSize = builder.wmSize;
            this.listener = builder.listener;
            this.scaleSize = builder.scaleSize;
            this.cropWidth = builder.cropWidth;
            this.cropHeight = builder.cropHeight;
            this.blurRadius = builder.blurRadius;
            this.blurSigma = builder.blurSigma;
            this.cacheConfig = builder.cacheConfig;
            this.record = builder.record;
            this.scene = builder.scene;
        }

        public Builder<T> asBitmap() {
            this.asBitmap = true;
            return this;
        }


        public Builder<T> atMost() {
            this.atMost = true;
            return this;
        }

        public Builder<T> format(DecodeFormat decodeFormat) {
            this.decodeFormat = decodeFormat;
            return this;
        }

        @Deprecated
        public Builder<T> asDynamicWebp() {
            return this;
        }

        /**
         * Rounds the width through SizeUtil.roundSize and enables CDN parameters.
         */
        @Deprecated
        public Builder<T> width(int width) {
            this.thumbWidth = SizeUtil.roundSize(width);
            this.cdnEnabled = true;
            return this;
        }

        /**
         * A non-positive size resets the crop to -1 but still forces WebP and quality 60 and
         * clears thumbnail and scale, so the URL then carries no size unless an ImageSize supplies
         * one.
         */
        public Builder<T> cropCdnWidthHeight(int cropWidth, int cropHeight) {
            if (cropWidth <= 0 || cropHeight <= 0) {
                cropWidth = -1;
                cropHeight = -1;
            }
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.isWebp = true;
            this.quality = 60;
            this.thumbWidth = -1;
            this.scaleSize = -1;
            this.cdnEnabled = true;
            return this;
        }

        /**
         * The preset's width and quality win over width and quality set by other calls when
         * buildUrl runs.
         */
        public Builder<T> imageCDNParams(ImageSize imageSize) {
            this.isWebp = true;
            this.imageSize = imageSize;
            this.cdnEnabled = true;
            return this;
        }

        /**
         * Quality passes through adjustQuality and width through roundSize before being stored.
         */
        public Builder<T> imageCDNParams(int width, int quality) {
            this.isWebp = true;
            this.quality = ImageQualityUtil.adjustQuality(quality, false);
            this.thumbWidth = SizeUtil.roundSize(width);
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> addRequestHeader(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public Builder<T> addClientCDNParams() {
            this.addClientCdn = true;
            return this;
        }

        /**
         * A percent outside 1 to 100 keeps any earlier scale value, but thumbWidth is still
         * cleared; e.g. scale(50) then scale(0) still asks for 50%.
         */
        public Builder<T> scale(int percent) {
            if (percent >= 1 && percent <= 100) {
                this.scaleSize = percent;
            }
            this.thumbWidth = -1;
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> gaussRadius(int radius) {
            this.blurRadius = radius;
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> gaussSigma(int sigma) {
            this.blurSigma = sigma;
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder<T> loadMonitorListener(LoadMonitor loadMonitor) {
            this.loadMonitor = loadMonitor;
            return this;
        }

        public Builder<T> error(Drawable errorDrawable) {
            this.errorDrawable = errorDrawable;
            return this;
        }

        /**
         * Replaces the model; it is read by prepare, so a call after a terminal call is not
         * prepared again.
         */
        public Builder<T> load(T model) {
            this.model = model;
            return this;
        }

        /**
         * Reloads a cached entry: the payload becomes the model, its signature and size are
         * applied, and a UrlTransformation with the cached transformation id replaces any
         * transformations so the request key matches the cached one.
         */
        public Builder<T> loadMemoryCacheInfo(MemoryCacheInfo info) {
            this.model = (T) info.getPayload();
            this.signatureText = info.signature();
            this.signature = info.signature() == null ? null : new StringSignature(info.signature());
            this.overrideWidth = info.width();
            this.overrideHeight = info.height();
            transform(new UrlTransformation(info.transformationId()));
            return this;
        }

        private String modelString() {
            return model != null ? model.toString() : "null model";
        }

        /**
         * Pulls page_sn from the page headers when there are any and takes the next loadId; called
         * by the Context and Fragment constructors.
         */
        private void initPageParams() {
            Map<String, String> pageParams = getPageSnHeaders(context);
            if (!EmptyCheck.isEmpty(pageParams)) {
                this.pageSn = SafeCollections.get(pageParams, "page_sn");
            }
            this.pageParams = pageParams;
            this.loadId = GlideUtils.loadIdSeq.getAndIncrement();
        }

        /**
         * Stored as given; buildUrl raises values under 400 to 400 before scaling a CDN watermark.
         */
        public Builder<T> wmSize(int wmSize) {
            this.wmSize = wmSize;
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> fitCenter() {
            return transform(new FitCenter(context));
        }

        public Builder<T> centerCrop() {
            return transform(new CenterCrop(context));
        }

        public Builder<T> fitXY() {
            return transform(new FitXYTransformation(context));
        }

        public Builder<T> dontTransform() {
            dontTransform = true;
            return this;
        }

        /**
         * applyLocalWatermark later builds a new array with its transform in front, so the varargs
         * array passed here is not modified.
         */
        @SafeVarargs
        public final Builder<T> transform(Transformation<Bitmap>... transformations) {
            //1.If call transform() and then any other transform(), the last transform() setting is used.
            this.transformations = transformations;
            return this;
        }

        public Builder<T> placeHolder(int placeHolder) {
            return placeholder(placeHolder);
        }

        /**
         * A null context or id 0 clears the placeholder rather than resolving a resource.
         */
        public Builder<T> placeholder(int placeholderId) {
            if (context == null || placeholderId == 0) {
                return placeholder(null);
            } else {
                return placeholder(context.getResources().getDrawable(placeholderId));
            }
        }

        public Builder<T> placeholder(Drawable placeholderDrawable) {
            this.placeholderDrawable = placeholderDrawable;
            return this;
        }

        /**
         * Unlike placeholder(int), id 0 or a null context leaves any earlier error drawable in
         * place.
         */
        public Builder<T> error(int errorId) {
            if (context != null && errorId != 0) {
                errorDrawable = ResourcesCompat.getDrawable(context.getResources(), errorId, null);
            }
            return this;
        }

        public Builder<T> atFrontOfQueue() {
            this.atFrontOfQueue = true;
            return this;
        }

        /**
         * The level picks a configured quality, and any result of 80 or more is capped at 70; e.g.
         * a configured 85 gives 70.
         */
        @Deprecated
        public Builder<T> quality(QualityLevel level) {
            switch (level) {
                case HALF:
                    this.quality = GlideOptimizeParams.getInstance().getDefaultHalfImageQuality();
                    break;
                case FAST:
                    this.quality = GlideOptimizeParams.getInstance().getFastImageQuality();
                    break;
                case DEFAULT:
                    this.quality = GlideOptimizeParams.getInstance().getDefaultImageQuality();
                    break;
                case GOODS_DETAIL:
                    this.quality = GlideOptimizeParams.getInstance().getGoodsDetailImageQuality();
                    break;
                default:
                    break;
            }
            if (this.quality >= 80) {
                this.quality = 70;
            }
            this.cdnEnabled = true;
            return this;
        }

        @Deprecated
        public Builder<T> quality(int quality) {
            this.quality = ImageQualityUtil.adjustQuality(quality, true);
            this.cdnEnabled = true;
            return this;
        }

        @Deprecated
        public Builder<T> diskCache(DiskCacheStrategy strategy) {
            return diskCacheStrategy(strategy);
        }

        public Builder<T> ignoreComponentPackage() {
            this.ignoreComponentPackage = true;
            return this;
        }

        /**
         * May be overridden by buildUrl, which forces SOURCE for GIF/WebP URLs.
         */
        public Builder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
            this.diskCacheStrategy = strategy;
            return this;
        }

        public Builder<T> cacheConfig(com.bumptech.glide.load.engine.diskcache.DiskCacheConfig cacheConfig) {
            this.cacheConfig = cacheConfig;
            return this;
        }

        public Builder<T> cacheConfig(int cacheConfigIndex) {
            this.cacheConfig = DiskConfigFactory.create(cacheConfigIndex);
            return this;
        }

        public Builder<T> thumbnail(ThumbnailBuilder builder) {
            this.thumbnail = builder;
            return this;
        }

        public Builder<T> memoryCache(boolean enabled) {
            this.memoryCacheEnabled = enabled;
            return this;
        }

        /**
         * Stops rewriteUrl from switching this load to the pdic format.
         */
        public Builder<T> nonUsePdic() {
            this.nonUsePdic = true;
            return this;
        }

        @Deprecated
        public Builder<T> isWebp(boolean isWebp) {
            this.isWebp = isWebp;
            this.cdnEnabled = true;
            return this;
        }

        /**
         * Disables both pdic rewriting and WebP, so no format conversion is requested;
         * loadIntoTarget calls it for BitmapTarget.
         */
        public Builder<T> originImageFormat() {
            this.nonUsePdic = true;
            this.isWebp = false;
            return this;
        }

        /**
         * An empty watermark keeps the earlier one but still turns CDN parameters on.
         */
        public Builder<T> watermark(String watermark) {
            if (!TextUtils.isEmpty(watermark)) {
                this.watermark = watermark;
            }
            this.cdnEnabled = true;
            return this;
        }

        public Builder<T> priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        @Deprecated
        public Builder<T> hd(boolean hd) {
            this.hd = hd;
            this.cdnEnabled = true;
            return this;
        }

        @Deprecated
        public Builder<T> reportEmptyUrlStack(boolean reportEmptyUrlStack) {
            return this;
        }

        public Builder<T> childThreadPreload() {
            this.childThreadPreload = true;
            return this;
        }

        public Builder<T> bizId(long bizId) {
            this.bizId = bizId;
            return this;
        }

        /**
         * Replaces the page serial taken from the page headers; it drives the quality experiments
         * and the monitoring binds.
         */
        public Builder<T> pageSn(long pageSn) {
            this.pageSn = String.valueOf(pageSn);
            return this;
        }

        public Builder<T> customBizType(String bizType) {
            this.customBizType = bizType;
            return this;
        }

        @Deprecated
        public Builder<T> imageBusinessType(String bizType) {
            this.businessType = bizType;
            return this;
        }

        /**
         * Stores the level's dpi and the device dpi, copied onto the record by prepare for
         * rewritten URLs.
         */
        public Builder<T> inDensity(Density density) {
            densityLevel = density.dpi;
            densityDpi = GlideUtils.getScreenDensityDpi();
            return this;
        }

        public Builder<T> scene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder<T> uniqueGifDecoder(boolean uniqueGifDecoder) {
            this.uniqueGifDecoder = uniqueGifDecoder;
            return this;
        }

        /**
         * A null signature clears both the key and its text.
         */
        public Builder<T> signature(String signature) {
            this.signatureText = signature;
            return signature(signature == null ? null : new StringSignature(signature));
        }

        public Builder<T> signature(Key signature) {
            this.signature = signature;
            return this;
        }

        public Builder<T> dontAnimate() {
            return applyAnimation(null, false);
        }

        public Builder<T> fade() {
            return fade(200);
        }

        /**
         * Durations of 0 or less give no animation and, like dontAnimate, also turn crossFade off.
         */
        public Builder<T> fade(int durationMillis) {
            Animation animation = null;
            if (durationMillis > 0) {
                animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation.setDuration(durationMillis);
            }
            return applyAnimation(animation, false);
        }

        /**
         * Clears any custom animation; buildRequest then uses android's fade_in, and
         * getDrawableBuilder uses Glide's crossFade.
         */
        public Builder<T> crossFade(boolean crossFade) {
            applyAnimation(null, crossFade);
            return this;
        }

        private Builder<T> applyAnimation(Animation animation, boolean crossFade) {
            this.animation = animation;
            this.crossFade = crossFade;
            return this;
        }

        @Deprecated
        public Builder<T> override(int overrideWidth, int overrideHeight) {
            this.overrideWidth = overrideWidth;
            this.overrideHeight = overrideHeight;
            return this;
        }

        /**
         * Same effect as override; buildRequest applies the size only when both values are
         * positive.
         */
        public Builder<T> decodeDesiredSize(int outWidth, int outHeight) {
            this.overrideWidth = outWidth;
            this.overrideHeight = outHeight;
            return this;
        }

        /**
         * Runs prepare and rewriteUrl, so the returned string is what a load would request; model
         * keeps the rewritten URL, and prepare will not run again for a later load.
         */
        public String getRealLoadUrl() {
            if (model == null) {
                throw new IllegalArgumentException("You must be called load(@NonNull T model) method before invoke this method");
            }
            prepare();
            this.model = rewriteUrl(model);
            return this.model.toString();
        }

        /**
         * Runs once per builder. Creates the ImageLoadRecord for any model; only a non-empty
         * String of at most 500 characters that GlideOptimizeParams does not flag is then
         * rewritten, through buildUrl for http(s) or ImageBusiness.rewriteUrl otherwise.
         */
        private void prepare() {
            if (prepared) return;
            prepared = true;
            T current = this.model;
            // Non-String models such as byte arrays get a record keyed by toString and are not
            // rewritten here or in rewriteUrl.
            if (!(current instanceof String)) {
                record = ImageLoadRecord.obtain(current.toString(), pageSn, loadId, pageParams,
                        bizId, businessType, customBizType,
                        ignoreComponentPackage);
                return;
            }
            String url = (String) current;
            record = ImageLoadRecord.obtain(url, pageSn, loadId, pageParams,
                    bizId, businessType, customBizType,
                    ignoreComponentPackage);
            if (requestHeaders != null) {
                record.headers = requestHeaders;
            }
            // An empty URL keeps its empty model and records a 20-frame stack for reporting.
            if (TextUtils.isEmpty(url)) {
                record.emptyUrl = true;
                record.emptyUrlStack = StackTraceHelper.getStackInfo(20);
                return;
            }
            if (!GlideOptimizeParams.getInstance().isIllegalUrls(url)
                    && SafeCollections.length(url) <= 500) {
                String urlModel = SafeCollections.trimSafe(url);
                boolean isHttpUrl = true;
                if (!urlModel.startsWith("http")) {
                    if (urlModel.contains("://")) {
                        String protocol = SafeIndexUtils.safeSubstringRange(urlModel, 0, urlModel.indexOf("://"));
                        if ("http".equalsIgnoreCase(protocol)) {
                            urlModel = "http" + urlModel.substring(protocol.length());
                        } else if ("https".equalsIgnoreCase(protocol)) {
                            urlModel = "https" + urlModel.substring(protocol.length());
                        } else {
                            isHttpUrl = false;
                        }
                    } else {
                        isHttpUrl = false;
                    }
                }
                String finalUrl;
                if (isHttpUrl) {
                    // allowRewrite marks the model as an http URL, which rewriteUrl requires
                    // before switching to pdic.
                    record.allowRewrite = true;
                    // hd derives width and quality from the current thumbWidth via
                    // getWidthAndQuality, then forces WebP.
                    if (hd) {
                        int[] result = GlideUtils.getWidthAndQuality(thumbWidth);
                        thumbWidth = SafeCollections.get(result, 0);
                        quality = SafeCollections.get(result, 1);
                        isWebp = true;
                    }
                    finalUrl = GlideUtils.buildUrl(urlModel, this);
                } else {
                    // 如果不是url（例如android的相对路径），不去push rewrite中；
                    finalUrl = ImageBusiness.rewriteUrl(urlModel);
                }
                record.densityLevel = densityLevel;
                record.densityDpi = densityDpi;
                record.uniqueGifDecoder = uniqueGifDecoder;
                model = (T) finalUrl;
                return;
            }
            // Rejected URLs keep their model unchanged and are reported as CDN event -13 with the
            // page serial, a stack and the URL truncated to 500 characters.
            HashMap<String, String> extraMap = new HashMap<>();
            SafeCollections.put((Map) extraMap, "pageSn", (Object) pageSn);
            SafeCollections.put((Map) extraMap, "stack", (Object) StackTraceHelper.getStackInfo(20));
            SafeCollections.put((Map) extraMap, "url", SafeCollections.length(url) > 500
                    ? (Object) SafeIndexUtils.safeSubstringRange(url, 0, 500) : (Object) url);
            ReportUtil.reportCdnEvent(ImageReportManager.getTertiaryReportId(), -13, extraMap);
        }

        /**
         * Only the lego_popup scene has behaviour; other scenes are ignored.
         */
        private void applyScene(String scene) {
            if (TextUtils.isEmpty(scene)) {
                return;
            }
            if (model instanceof String) {
                String imageOriginUrl = (String) model;
                if (SafeCollections.equalsSafe("lego_popup", (Object) scene)) {
                    sceneForLegoPopup(imageOriginUrl);
                }
            }
        }

        /**
         * On a memory-cache hit, loads the cached real URL at the cached size with a pass-through
         * transform whose id equals the cached transformation id, so the key matches without
         * transforming again. On a miss it enables CDN parameters via width(0), decodes at 500x500
         * and skips transformation unless transformations were set.
         */
        private void sceneForLegoPopup(String imageOriginUrl) {
            MemoryCacheInfo info = GlideUtils.isInMemoryCache(this.context, imageOriginUrl);
            if (info.isInMemoryCache()) {
                int width = info.width();
                int height = info.height();
                String realUrl = info.realLoadUrl();
                final String transformId = info.transformationId();
                override(width, height);
                load((T) realUrl);
                Logger2.i("Image.GlideUtils", "sceneForLegoPopup matched memory cache, realUrl:" + realUrl
                        + ", width:" + width + ", height:" + height + ", transformId:" + transformId);
                transform(new Transformation<Bitmap>() {
                    @Override
                    public String getId() {
                        return transformId;
                    }

                    @Override
                    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
                        return resource;
                    }
                });
            } else {
                width(0);
                override(500, 500);
                dontTransform();
                Logger2.i("Image.GlideUtils", "sceneForLegoPopup has not match memory cache, may callback by preload request, imageOriginUrl:"
                        + imageOriginUrl);
            }
        }

        /**
         * Transformations take precedence over dontTransform, a custom animation over crossFade,
         * and the override is applied only when both sides are positive. The thumbnail is attached
         * before these options are set.
         */
        private BitmapRequestBuilder buildRequest() {
            BitmapRequestBuilder requestBuilder = requestManager
                    .load(model).asBitmap()
                    .diskCacheStrategy(diskCacheStrategy)
                    .skipMemoryCache(!memoryCacheEnabled)
                    .listener(newListenerAdapter())
                    .priority(priority);
            if (atMost) {
                requestBuilder.atMost();
            }

            if (thumbnail != null) {
                thumbnail.buildThumbnail(context, requestBuilder, this);
            }

            if (overrideWidth > 0 && overrideHeight > 0) {
                requestBuilder = requestBuilder.override(overrideWidth, overrideHeight);
            }

            if (animation != null) {
                requestBuilder = requestBuilder.animate(animation);
            } else if (crossFade) {
                // The bitmap path expresses crossFade as android's fade_in animation.
                requestBuilder = requestBuilder.animate(android.R.anim.fade_in);
            } else {
                requestBuilder = requestBuilder.dontAnimate();
            }

            if (this.transformations != null && this.transformations.length > 0) {
                requestBuilder = requestBuilder.transform(this.transformations);
            } else if (dontTransform) {
                requestBuilder = requestBuilder.dontTransform();
            }

            if (decodeFormat != null) {
                requestBuilder = requestBuilder.format(decodeFormat);
            }

            if (signature != null) {
                requestBuilder = requestBuilder.signature(signature);
            }

            if (placeholderDrawable != null) {
                requestBuilder = requestBuilder.placeholder(placeholderDrawable);
            }

            if (errorDrawable != null) {
                requestBuilder = requestBuilder.error(errorDrawable);
            }
            return requestBuilder;
        }

        /**
         * Drawable counterpart of buildRequest; decodeFormat and atMost are applied only on the
         * bitmap path.
         */
        public DrawableTypeRequest getDrawableBuilder() {
            DrawableTypeRequest requestBuilder = requestManager.load(model);
            requestBuilder.diskCacheStrategy(diskCacheStrategy)
                    .skipMemoryCache(!memoryCacheEnabled)
                    .listener(newListenerAdapter())
                    .priority(priority);

            if (thumbnail != null) {
                thumbnail.buildThumbnail(context, requestBuilder, this);
            }

            if (overrideWidth > 0 && overrideHeight > 0) {
                requestBuilder.override(overrideWidth, overrideHeight);
            }

            if (animation != null) {
                requestBuilder.animate(animation);
            } else if (crossFade) {
                requestBuilder.crossFade();
            } else {
                requestBuilder.dontAnimate();
            }

            if (this.transformations != null && this.transformations.length > 0) {
                requestBuilder.bitmapTransform(this.transformations);
            } else if (dontTransform) {
                requestBuilder.dontTransform();
            }

            if (signature != null) {
                requestBuilder.signature(signature);
            }

            if (placeholderDrawable != null) {
                requestBuilder.placeholder(placeholderDrawable);
            }

            if (errorDrawable != null) {
                requestBuilder.error(errorDrawable);
            }

            return requestBuilder;
        }

        /**
         * The transformation id is the concatenation of each transformation's getId, e.g. ids A
         * and B give AB, and null when there are none; GlideCacheLookup stores it with the loaded
         * entry.
         */
        private ListenerAdapter newListenerAdapter() {
            String transformId = null;
            if (transformations != null && transformations.length > 0) {
                StringBuilder ids = new StringBuilder();
                for (Transformation<Bitmap> transformation : transformations) {
                    ids.append(transformation.getId());
                }
                transformId = ids.toString();
            }
            return new ListenerAdapter(record, listener, loadMonitor, signatureText, overrideWidth, overrideHeight, transformId);
        }

        /**
         * Returns the final model string, or the original one when no load happens. A null model
         * sets the error drawable, which clears the image when none was given.
         */
        public String into(ImageView imageView) {
            if (requestManager == null) {
                String url = modelString();
                Logger2.e("Image.GlideUtils", "into(ImageView): requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "into(ImageView): model null");
                if (imageView != null) {
                    imageView.setImageDrawable(errorDrawable);
                }
                return "";
            }

            if (imageView == null) {
                String stackInfo = StackTraceHelper.getStackInfo(20);
                String url = modelString();
                Logger2.e("Image.GlideUtils", "into(ImageView): target null, url:" + url + ", stackInfo:" + stackInfo);
                return url;
            }
            // applyScene runs before prepare so the lego_popup scene can replace model and size
            // first.
            applyScene(scene);
            loadInto(imageView);
            return model.toString();
        }

        private void loadInto(ImageView imageView) {
            prepare();
            model = rewriteUrl(model);
            ImageLoadMonitor.getInstance().bindUrl(model.toString(), loadId, pageSn, record);
            applyCompat(imageView);
            if (asBitmap) {
                buildRequest().into(imageView);
            } else {
                getDrawableBuilder().into(imageView);
            }
        }

        public String into(Target target) {
            if (requestManager == null) {
                String url = modelString();
                Logger2.e("Image.GlideUtils", "into(Target): requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "into(Target): model null");
                return "";
            }

            if (target == null) {
                String stackInfo = StackTraceHelper.getStackInfo(20);
                String url = modelString();
                Logger2.e("Image.GlideUtils", "into(ImageView): target null, url:" + url + ", stackInfo:" + stackInfo);
                return url;
            }
            applyScene(scene);
            loadIntoTarget(target);
            return model.toString();
        }

        /**
         * A BitmapTarget forces original format and bitmap decoding before prepare, so buildUrl
         * adds no /format/webp and rewriteUrl skips pdic for it.
         */
        private void loadIntoTarget(Target target) {
            boolean isBitmapTarget = target instanceof BitmapTarget;
            if (isBitmapTarget) {
                originImageFormat();
                asBitmap = true;
            }
            prepare();
            model = rewriteUrl(model);
            if (isBitmapTarget && record != null) {
                record.bitmapTarget = true;
            }
            ImageLoadMonitor.getInstance().bindUrl(model.toString(), loadId, pageSn, record);
            if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                applyCompat(((com.bumptech.glide.request.target.ViewTarget) target).getView());
            }
            if (asBitmap) {
                buildRequest().into(target);
            } else {
                getDrawableBuilder().into(target);
            }
        }

        private <M> M rewriteUrl(M model) {
            if (model instanceof String) {
                String current = (String) model;

                // Parsed as (record != null && !record.allowRewrite) || nonUsePdic. prepare sets record.allowRewrite
                // only on its http branch, so non-http paths and builders marked nonUsePdic or
                // originImageFormat are never rewritten.
                if (record != null && !record.allowRewrite || nonUsePdic) {
                    return model;
                }

                boolean primaryHost = GlideConfigManager.getInstance().isPrimaryHost(ImageUtils.extractHost(current));
                if (primaryHost) {
                    boolean isClose = com.bumptech.glide.monitor.MonitorHub.getInstance().isPdicBroken();
                    if (isClose) {
                        return (M) current;
                    }

                    //pdic-jpg
                    boolean match = false;
                    String rewritten;
                    if (current.endsWith(".jpg") || current.endsWith(".jpeg")) {
                        match = true;
                        int quality = GlideUtils.getQualityExpValue(60, pageSn);
                        if (record != null) {
                            record.oldQuality = 60;
                            record.expQuality = quality;
                        }
                        rewritten = current + "?imageMogr2/format/pdic/decver/4/quality/" + quality;
                    } else if (current.contains("/format/webp") && current.contains("imageMogr2")) {
                        rewritten = current.replace("/format/webp", "/format/pdic/decver/4");
                        match = true;
                    } else {
                        rewritten = current;
                    }
                    // With this flag on, the decoder is initialised once on an IO thread; with it
                    // off, on the calling thread. Until a decoder is set, the original URL is
                    // returned.
                    if (GlideAbConfig.getInstance().isFixStartupAnr()) {
                        // The first matching load returns its original URL unless the queued IO
                        // task has already set a decoder.
                        if (match && !soLoadTriggered) {
                            soLoadTriggered = true;
                            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideUtils#tryLoadSo", new Runnable() {
                                @Override
                                public void run() {
                                    PdicInitializer.init();
                                }
                            });
                        }
                    } else {
                        if (match && !soLoadTriggered) {
                            initPdicDecoder(NewBaseApplication.application);
                            soLoadTriggered = true;
                        }
                    }
                    if (soLoadTriggered && PdicInitializer.getDecoder() == null) {
                        return (M) current;
                    }

                    return (M) rewritten;
                }
            }
            return model;
        }

        /**
         * Blocks until the resource is ready and returns it, or the model string when
         * requestManager is null. An invalid size becomes Integer.MIN_VALUE for both sides, which
         * Glide treats as the original size.
         */
        public Object fetch(int width, int height) throws ExecutionException, InterruptedException {
            if (requestManager == null) {
                String url = modelString();
                Logger2.e("Image.GlideUtils", "fetch: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "fetch: model null");
                return null;
            }

            prepare();
            model = rewriteUrl(model);
            ImageLoadMonitor.getInstance().bindUrl(model.toString(), loadId, pageSn, record);
            if (!ImageUtils.isValidSize(width, height)) {
                Logger2.d("Image.GlideUtils", "fetch assigned invalid width:" + width + ", height:" + height
                        + ", loadId:" + loadId);
                width = Integer.MIN_VALUE;
                height = Integer.MIN_VALUE;
            }
            if (asBitmap) {
                return buildRequest().into(width, height).get();
            } else {
                return getDrawableBuilder().into(width, height).get();
            }
        }

        /**
         * Starts a load with no target and returns the final URL string.
         */
        public String preload() {
            if (requestManager == null) {
                String url = modelString();
                Logger2.e("Image.GlideUtils", "preload: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "preload: model null");
                return "";
            }
            prepare();
            model = rewriteUrl(model);
            String url = model.toString();
            if (record != null) {
                // The child-thread flag takes effect only when ImageUtils.isNotMainThread() also holds.
                record.fromPrefetch = childThreadPreload && ImageUtils.isNotMainThread();
            }
            ImageLoadMonitor.getInstance().bindUrl(url, loadId, pageSn, record);
            if (asBitmap) {
                buildRequest().preload();
            } else {
                getDrawableBuilder().preload();
            }
            return url;
        }

        /**
         * Unlike into and preload it skips rewriteUrl and applyScene, and Glide receives only the
         * model, not the size, transform or listener options. A null model reports failure to the
         * target.
         */
        public String downloadOnly(final ImageTarget<File> imageTarget) {
            if (requestManager == null) {
                String url = modelString();
                Logger2.e("Image.GlideUtils", "downloadOnly: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "downloadOnly: model null");
                if (imageTarget != null) {
                    imageTarget.onLoadFailed(new RuntimeException("model null"), null);
                }
                return "";
            }
            prepare();
            String url = model.toString();
            imageTarget.setLoadKey(record);
            ImageLoadMonitor.getInstance().bindUrl(url, loadId, pageSn, record);
            requestManager.load(model).downloadOnly(imageTarget);
            return url;
        }

        /**
         * Blocking form. A null requestManager is replaced by one for the application context
         * instead of returning. With no ListenerAdapter, success or failure is reported to
         * ImageLoadMonitor directly, a null result without an exception becoming a generic
         * failure.
         */
        public File downloadOnly() {
            if (requestManager == null) {
                Logger2.e("Image.GlideUtils", "downloadOnly: requestManager null, url:" + modelString());
                requestManager = Glide.with(NewBaseApplication.getContext());
            }

            if (model == null) {
                Logger2.d("Image.GlideUtils", "downloadOnly(no params): model null");
                return null;
            }

            prepare();
            String url = model.toString();
            ImageLoadMonitor.getInstance().bindUrl(url, loadId, pageSn, record);
            FutureTarget<File> submit = requestManager.load(model)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            File result = null;
            Exception exception = null;
            try {
                result = submit.get();
            } catch (InterruptedException | ExecutionException e) {
                exception = e;
            }
            if (result != null) {
                ImageLoadMonitor.getInstance().onResourceReady(submit, false, record);
            } else {
                if (exception == null) {
                    exception = new Exception("sync downloadOnly failed");
                }
                ImageLoadMonitor.getInstance().onTargetException(exception, submit, record);
            }
            return result;
        }

        @Deprecated
        public Builder<T> build() {
            return this;
        }

        /**
         * Bridges Glide callbacks in a fixed order: ImageLoadMonitor first, then GlideCacheLookup
         * on success, then the LoadMonitor, then the caller's Listener, whose answer is returned
         * to Glide.
         */
        private static class ListenerAdapter implements RequestListener {
            private final ImageLoadRecord record;
            private final Listener listener;
            private final LoadMonitor loadMonitor;
            private final String signature;
            private final int width;
            private final int height;
            private final String transformId;

            /**
             * Used for thumbnail requests: no signature, size or transformation id are tracked.
             */
            public ListenerAdapter(ImageLoadRecord record, Listener listener, LoadMonitor monitor) {
                this(record, listener, monitor, null, 0, 0, null);
            }

            ListenerAdapter(ImageLoadRecord record, Listener listener, LoadMonitor monitor,
                            String signature, int width, int height, String transformId) {
                this.record = record;
                this.listener = listener;
                loadMonitor = monitor;
                this.signature = signature;
                this.width = width;
                this.height = height;
                this.transformId = transformId;
            }

            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                // A null exception is replaced so the monitors always receive one.
                if (e == null) {
                    e = new Exception("decodeFailed");
                }
                ImageLoadMonitor.getInstance().onTargetException(e, target, record);
                if (loadMonitor != null) {
                    loadMonitor.onLoadFailed(MonitorSnapshot.fromOptions(record), e, model, target, isFirstResource);
                }
                // For non-http loads, when record.modelRewritten is set, the caller is given the model passed
                // through ImageBusiness.restoreModel instead of the rewritten one.
                if (record != null && record.modelRewritten && !record.allowRewrite) {
                    model = ImageBusiness.restoreModel(model.toString());
                }
                return listener != null && listener.onException(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(Object resource, Object model,
                                           Target target, boolean isFromMemoryCache,
                                           boolean isFirstResource) {
                ImageLoadMonitor.getInstance().onResourceReady(target, isFromMemoryCache, record);
                if (record != null) {
                    // Without a positive override size the resource's own size is recorded, e.g. a
                    // 300x200 bitmap records 300 and 200.
                    int w = width;
                    int h = height;
                    if ((w <= 0 || h <= 0) && resource instanceof Drawable) {
                        w = ((Drawable) resource).getIntrinsicWidth();
                        h = ((Drawable) resource).getIntrinsicHeight();
                    } else if ((w <= 0 || h <= 0) && resource instanceof Bitmap) {
                        w = ((Bitmap) resource).getWidth();
                        h = ((Bitmap) resource).getHeight();
                    }
                    // Records origin URL, final model, signature, size and transformation id,
                    // which isInMemoryCache and the MemoryCacheInfo lists later read.
                    GlideCacheLookup.onReady(record.originUrl, model, signature, w, h, transformId);
                }
                if (loadMonitor != null) {
                    loadMonitor.onLoadSucceeded(MonitorSnapshot.fromOptions(record), resource,
                            model, target, isFromMemoryCache, isFirstResource);
                }
                if (record != null && record.modelRewritten && !record.allowRewrite) {
                    model = ImageBusiness.restoreModel(model.toString());
                }
                return listener != null && listener.onResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
            }
        }
    }

    /**
     * Option holder for a thumbnail request attached by Builder.buildRequest and
     * getDrawableBuilder. Its overrides send common setters to thumbnail-specific fields; e.g.
     * override sets its own thumbWidth and thumbHeight, which hide Builder's thumbWidth.
     */
    public static class ThumbnailBuilder extends GlideUtils.Builder {
        private String url;
        private String monitorTag;
        private byte[] data;
        private String dataKey;
        private Transformation<Bitmap> thumbTransform;

        private int thumbWidth;
        private int thumbHeight;

        @Override
        public Builder cacheConfig(int configIndex) {
            return setCacheConfigIndex(configIndex);
        }

        @Override
        public Builder cacheConfig(com.bumptech.glide.load.engine.diskcache.DiskCacheConfig config) {
            return setCacheConfig(config);
        }

        @Override
        public Builder decodeDesiredSize(int outWidth, int outHeight) {
            return setDecodeSize(outWidth, outHeight);
        }

        @Override
        public Builder diskCacheStrategy(DiskCacheStrategy strategy) {
            return setDiskCacheStrategy(strategy);
        }

        @Override
        public Builder dontAnimate() {
            return setNoAnimation();
        }

        @Override
        public Builder fade() {
            return setDefaultFade();
        }

        @Override
        public Builder fade(int duration) {
            return setFade(duration);
        }

        @Override
        public Builder ignoreComponentPackage() {
            return setIgnoreComponentPackage();
        }

        @Override
        public Builder listener(Listener listener) {
            return setListener(listener);
        }

        @Override
        public Builder override(int width, int height) {
            return setThumbSize(width, height);
        }

        @Override
        public Builder signature(String signature) {
            return setSignature(signature);
        }

        /**
         * Builds a second request from url, or from data when url is null, mirroring the main
         * builder's asBitmap so the thumbnail type matches, and applies size, signature,
         * transform, disk strategy and animation before attaching it.
         */
        private void buildThumbnail(Context context, GenericRequestBuilder requestBuilder, Builder builder) {
            if (TextUtils.isEmpty(this.url) && data == null) {
                Logger2.d("Image.GlideUtils", "toThumbnailBuilder: mUrl or data null");
                return;
            }

            // This builder's context is null, so a request manager is created from the main
            // builder's context.
            RequestManager requestManager = Glide.with(context);
            GenericRequestBuilder thumbnailBuilder;
            if (url != null) {
                ImageLoadMonitor.getInstance().bindUrl(url, loadId, monitorTag, record);
                if (builder.asBitmap) {
                    thumbnailBuilder = requestManager.load(url).asBitmap();
                } else {
                    thumbnailBuilder = requestManager.load(url);
                }
            } else {
                ImageLoadMonitor.getInstance().bindUrl(dataKey, loadId, monitorTag, record);
                if (builder.asBitmap) {
                    thumbnailBuilder = requestManager.load(data).asBitmap();
                } else {
                    thumbnailBuilder = requestManager.load(data);
                }
            }

            if (thumbWidth > 0 && thumbHeight > 0) {
                thumbnailBuilder.override(thumbWidth, thumbHeight);
            }

            if (signature != null) {
                thumbnailBuilder.signature(signature);
            }

            if (thumbTransform != null) {
                if (thumbnailBuilder instanceof DrawableTypeRequest) {
                    ((DrawableTypeRequest) thumbnailBuilder).bitmapTransform(thumbTransform);
                } else if (thumbnailBuilder instanceof BitmapRequestBuilder) {
                    ((BitmapRequestBuilder) thumbnailBuilder).transform(thumbTransform);
                }
            }

            if (diskCacheStrategy != null) {
                thumbnailBuilder.diskCacheStrategy(diskCacheStrategy);
            }

            if (animation != null) {
                thumbnailBuilder = thumbnailBuilder.animate(animation);
            } else {
                thumbnailBuilder = thumbnailBuilder.dontAnimate();
            }
            // Thumbnail results go through the three-argument ListenerAdapter, so they are
            // monitored but recorded without signature, size or transformation id.
            thumbnailBuilder.listener(new Builder.ListenerAdapter(record, listener, loadMonitor));
            if (record != null && requestHeaders != null) {
                record.headers = requestHeaders;
            }
            requestBuilder.thumbnail(thumbnailBuilder);
        }

        public ThumbnailBuilder setThumbSize(int width, int height) {
            this.thumbWidth = width;
            this.thumbHeight = height;
            return this;
        }

        public ThumbnailBuilder setDecodeSize(int outWidth, int outHeight) {
            this.thumbWidth = outWidth;
            this.thumbHeight = outHeight;
            return this;
        }


        public ThumbnailBuilder setIgnoreComponentPackage() {
            this.ignoreComponentPackage = true;
            return this;
        }

        public ThumbnailBuilder setDiskCacheStrategy(DiskCacheStrategy strategy) {
            this.diskCacheStrategy = strategy;
            return this;
        }

        public ThumbnailBuilder setCacheConfig(com.bumptech.glide.load.engine.diskcache.DiskCacheConfig cacheConfig) {
            this.cacheConfig = cacheConfig;
            return this;
        }

        public ThumbnailBuilder setCacheConfigIndex(int cacheConfigIndex) {
            this.cacheConfig = DiskConfigFactory.create(cacheConfigIndex);
            return this;
        }

        public ThumbnailBuilder setSignature(String signature) {
            this.signature = new StringSignature(signature);
            return this;
        }

        public ThumbnailBuilder setNoAnimation() {
            return setAnimation(null);
        }

        private ThumbnailBuilder setAnimation(Animation animation) {
            this.animation = animation;
            return this;
        }


        public ThumbnailBuilder setDefaultFade() {
            return setFade(200);
        }

        public ThumbnailBuilder setFade(int durationMillis) {
            Animation animation = null;
            if (durationMillis > 0) {
                animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation.setDuration(durationMillis);
            }
            return setAnimation(animation);
        }

        public ThumbnailBuilder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Passes a null context to Builder, where Glide.with throws IllegalArgumentException and
         * is caught, so its own requestManager is null.
         */
        protected ThumbnailBuilder() {
            super((Context) null);
        }
    }

}
