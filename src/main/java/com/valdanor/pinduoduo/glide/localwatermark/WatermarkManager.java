/*
 * Reads a watermark address embedded in a CDN image URL and draws that watermark across the top or
 * bottom of a decoded bitmap. parseWatermarkInfo pulls a base64 token and a gravity out of the
 * URL. The watermark bitmap is then looked up in an in-memory map, then in a 5 MB DiskLruCache,
 * and otherwise fetched through the CdnClient by a DecodeTask on an IO thread. drawWatermark waits
 * up to 3 seconds on that task, scales the watermark to the target width, keeps the scaled copies
 * in a list, and paints onto the target in place. A shared fail counter, which callers reset and
 * increment, makes parsing return null once it reaches 5.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import com.bumptech.glide.util.Clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.util.ImageUtils;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.cdn.PdicSupportChecker;
import com.valdanor.pinduoduo.glide.cdn.PnetFetcherBuilder;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WatermarkManager {
    private static WatermarkManager instance;
    /**
     * Full-size watermark bitmaps keyed by the decoded watermark URL. This class adds entries but
     * never removes them.
     */
    private final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * Scaled copies, each matched by URL plus exact width and height. The copy-on-write list lets
     * draws iterate while other threads add entries, and nothing here removes entries.
     */
    private final List<WatermarkCacheEntry> watermarkList = new CopyOnWriteArrayList<>();
    /**
     * In-flight decode tasks keyed by watermark URL, so concurrent requests for one URL share a
     * single fetch. Each task removes its own entry when it finishes.
     */
    private final Map<String, DecodeTask> decodeTasks = new ConcurrentHashMap<>();
    /**
     * Opened lazily by getDiskCache. It stays null while the cache directory cannot be used.
     */
    private DiskLruCache diskCache;
    private CdnClient cdnClient;
    /**
     * Failure count shared by every watermark load. Parsing stops at 5, and WatermarkTransform
     * resets the count to 0 after each successful draw.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);

    private WatermarkManager() {
        // Do nothing.
    }

    /**
     * Returns the single instance created when SingletonHolder is first initialized.
     */
    public static WatermarkManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * watermarkUrl must not be null. Returns null unless all of these hold: both markers are
     * present, the fail count is below 5, a '/' follows the token, a south or north gravity is
     * present, the token decodes to more than one byte, and the decoded string starts with http.
     * info.url keeps the full original URL, and info.watermarkUrl holds the decoded address.
     */
    public WatermarkInfo parseWatermarkInfo(String watermarkUrl, com.bumptech.glide.load.model.ImageLoadRecord record) {
        if (watermarkUrl.contains("watermark/1/blogo/2/image/") && watermarkUrl.contains("/_client/palm")) {
            if (failCount.get() >= 5) {
                return null;
            }

            WatermarkInfo info = new WatermarkInfo();
            if (record != null) {
                info.loadId = record.loadId;
            }
            info.record = record;
            info.url = watermarkUrl;

            watermarkUrl = watermarkUrl.substring(watermarkUrl.indexOf("watermark/1/blogo/2/image/") + "watermark/1/blogo/2/image/".length());
            // The token is everything before the first '/' of the string once everything up to
            // and including the marker is removed. For example, "watermark/1/blogo/2/image/XYZ/gravity/south/_client/palm"
            // becomes "XYZ/gravity/south/...", so endIndex is 3 and the token is "XYZ".
            int endIndex = watermarkUrl.indexOf("/");
            if (endIndex != -1) {
                String watermarkUrlBase64 = SafeIndexUtils.safeSubstringRange(watermarkUrl, 0, endIndex);
                // Gravity is searched only in the part after the marker, and south is checked
                // first, so south wins if both appear.
                if (watermarkUrl.contains("gravity/south")) {
                    info.gravity = "south";
                } else if (watermarkUrl.contains("gravity/north")) {
                    info.gravity = "north";
                } else {
                    return null;
                }

                byte[] data = ImageUtils.base64Decode(watermarkUrlBase64);
                if (data == null || data.length <= 1) {
                    return null;
                }
                // The bytes are turned into a string with the platform default charset.
                info.watermarkUrl = new String(data);
                if (!info.watermarkUrl.startsWith("http")) {
                    return null;
                }
                return info;
            }
        }
        return null;
    }

    /**
     * Returns true once the bitmap is in memory, either because it was already there or because it
     * was just read from disk and decoded. If the disk file fails to decode, the method returns
     * false and the entry stays on disk. DecodeTask calls this again before fetching.
     */
    public boolean tryLoadFromDiskCache(Context context, WatermarkInfo watermarkInfo) {
        String watermarkUrl = watermarkInfo.watermarkUrl;
        long loadId = watermarkInfo.loadId;

        if (SafeCollections.get(bitmapCache, watermarkUrl) != null) {
            return true;
        }

        File tmpFile = getFromDiskCache(context, loadId, watermarkUrl);
        if (tmpFile != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap watermarkBitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), opts);
            if (watermarkBitmap != null) {
                SafeCollections.put(bitmapCache, watermarkUrl, watermarkBitmap);
                Logger2.info("Image.WatermarkManager", "decode from cache success, %s", describeRequest(loadId, watermarkUrl));
                return true;
            } else {
                Logger2.warn("Image.WatermarkManager", "decode from cache failed, %s", describeRequest(loadId, watermarkUrl));
            }
        }

        return false;
    }

    public boolean hasCachedBitmap(String watermarkUrl) {
        return SafeCollections.get(bitmapCache, watermarkUrl) != null;
    }

    /**
     * Draws onto toTransform itself, so that bitmap must be mutable, and returns the same object.
     * On a memory miss the caller blocks on the shared decode task. get throws TimeoutException
     * after 3 seconds and ExecutionException if the task threw, and a null result becomes
     * IllegalStateException. All of these reach the caller.
     */
    public Bitmap drawWatermark(Bitmap toTransform, WatermarkInfo watermarkInfo) throws Exception {
        String watermarkUrl = watermarkInfo.watermarkUrl;
        Bitmap watermarkBitmap;
        if (hasCachedBitmap(watermarkUrl)) {
            watermarkBitmap = SafeCollections.get(bitmapCache, watermarkUrl);
        } else {
            watermarkBitmap = submitDecodeTask(watermarkInfo).get(3, TimeUnit.SECONDS);
        }

        if (watermarkBitmap == null) {
            throw new IllegalStateException("watermarkBitmap is null");
        }

        int toTransformWidth = toTransform.getWidth();
        int toTransformHeight = toTransform.getHeight();
        int watermarkWidth = watermarkBitmap.getWidth();
        int watermarkHeight = watermarkBitmap.getHeight();

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Canvas toTransformCanvas = new Canvas(toTransform);

        // When the widths match, the original bitmap is drawn unscaled at x 0. With south gravity
        // its bottom edge sits on the image bottom; with any other gravity it sits at the top.
        if (toTransformWidth == watermarkWidth) {
            if ("south".equals(watermarkInfo.gravity)) {
                toTransformCanvas.drawBitmap(watermarkBitmap, 0, toTransformHeight - watermarkHeight, paint);
            } else {
                toTransformCanvas.drawBitmap(watermarkBitmap, 0, 0, paint);
            }
        } else {
            // scale the watermark to the image width, reusing a cached scaled copy
            float scale = toTransformWidth * 1.0f / watermarkWidth;
            int scaleWatermarkWidth = (int) (watermarkWidth * scale);
            int scaleWatermarkHeight = (int) (watermarkHeight * scale);

            // The scaled size is part of the lookup, so each distinct target width stores and
            // reuses its own copy.
            WatermarkCacheEntry targetEntry = findCachedEntry(watermarkUrl, scaleWatermarkWidth, scaleWatermarkHeight);
            Bitmap scaledWatermarkBitmap;
            if (targetEntry != null) {
                scaledWatermarkBitmap = targetEntry.bitmap;
            } else {
                // The ARGB_8888 copy keeps any alpha in the watermark when it is drawn over the
                // image.
                scaledWatermarkBitmap = Bitmap.createBitmap(scaleWatermarkWidth, scaleWatermarkHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledWatermarkBitmap);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);

                canvas.drawBitmap(watermarkBitmap, matrix, paint);
                addCachedEntry(watermarkUrl, scaleWatermarkWidth, scaleWatermarkHeight, scaledWatermarkBitmap);
            }

            if ("south".equals(watermarkInfo.gravity)) {
                toTransformCanvas.drawBitmap(scaledWatermarkBitmap, 0, toTransformHeight - scaleWatermarkHeight, paint);
            } else {
                toTransformCanvas.drawBitmap(scaledWatermarkBitmap, 0, 0, paint);
            }
        }
        return toTransform;
    }

    /**
     * Synchronized so the check-then-put on decodeTasks creates one task per URL; later callers
     * get the same FutureTask and wait on it. After the task removes itself, the next call starts
     * a fresh task, which first checks disk again.
     */
    public synchronized DecodeTask submitDecodeTask(WatermarkInfo info) {
        DecodeTask decodeTask = SafeCollections.get(decodeTasks, info.watermarkUrl);
        if (decodeTask == null) {
            decodeTask = new DecodeTask(info);
            SafeCollections.put(decodeTasks, info.watermarkUrl, decodeTask);
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WatermarkManager#decode", decodeTask);
        }
        return decodeTask;
    }

    /**
     * Built on first use with the application context, and shared by every decode task.
     * Synchronized so that concurrent first calls build only one client.
     */
    public synchronized CdnClient getCdnClient() {
        if (cdnClient == null) {
            cdnClient = new CdnClient.Builder().setContext(NewBaseApplication.getContext()).setBusinessType("image")
                    .setStrategy(new PdicSupportChecker()).setUrl(ImageBusiness.getAppVersion())
                    .setRequestBuilder(new PnetFetcherBuilder())
                    .setDebugEnabled(GlideAbConfig.getInstance().isDebugMode()).build();
        }
        return cdnClient;
    }

    public void resetFailCount() {
        failCount.set(0);
    }

    public void incrementFailCount() {
        failCount.incrementAndGet();
    }

    private WatermarkCacheEntry findCachedEntry(String watermarkUrl, int scaleWatermarkWidth, int scaleWatermarkHeight) {
        Iterator iterator = SafeCollections.iterator(watermarkList);
        while (iterator.hasNext()) {
            WatermarkCacheEntry entry = (WatermarkCacheEntry) iterator.next();
            if (scaleWatermarkWidth == entry.width && scaleWatermarkHeight == entry.height
                    && SafeCollections.safeEquals(entry.key, watermarkUrl)) {
                return entry;
            }
        }
        return null;
    }

    private void addCachedEntry(String watermarkUrl, int scaleWatermarkWidth, int scaleWatermarkHeight, Bitmap watermarkBitmap) {
        WatermarkCacheEntry newEntry = new WatermarkCacheEntry();
        newEntry.width = scaleWatermarkWidth;
        newEntry.height = scaleWatermarkHeight;
        newEntry.key = watermarkUrl;
        newEntry.bitmap = watermarkBitmap;
        watermarkList.add(newEntry);
    }

    /**
     * Returns null when the directory cannot be created and does not already exist as a directory.
     * mkdirs returns false for an existing directory, which the second check lets through. A null
     * getCacheDir also gives null. A null result is not stored, so the next call tries again. The
     * cache opens with app version 1, one value per entry and a 5242880-byte limit.
     */
    private synchronized DiskLruCache getDiskCache(Context context) throws IOException {
        if (diskCache == null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                cacheDir = new File(cacheDir, "watermark_image_disk_cache");
                if (!cacheDir.mkdirs() && (!SafeCollections.exists(cacheDir) || !cacheDir.isDirectory())) {
                    Logger2.warn("Image.WatermarkManager", "cacheDir.mkdirs() failed");
                    return null;
                }

                diskCache = DiskLruCache.open(cacheDir, 1, 1, 5 * 1024 * 1024);
            }
        }
        return diskCache;
    }

    /**
     * Stores the fetched bytes, not the decoded bitmap. edit returns null while another edit of
     * the same key is open. abortUnlessCommitted in finally discards a half-written entry when the
     * write fails or throws. Every exception is logged and dropped, so a disk failure never fails
     * the decode.
     */
    private void putToDiskCache(Context context, long loadId, String watermarkUrl, byte[] data) {
        try {
            // The disk key is made from the URL bytes by ImageUtils.md5Hex, and getFromDiskCache builds it the
            // same way, so both must stay in step.
            String key = ImageUtils.md5Hex(watermarkUrl.getBytes());
            DiskLruCache diskCache = getDiskCache(context);
            if (diskCache == null) {
                return;
            }
            DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor != null) {
                try {
                    File tempFile = editor.getFile(0);
                    boolean write = writeBytesToFile(tempFile, data);
                    if (write) {
                        editor.commit();
                    } else {
                        Logger2.warn("Image.WatermarkManager", "putToDiskCache failed, writeResult false, %s", describeRequest(loadId, watermarkUrl));
                    }
                } finally {
                    editor.abortUnlessCommitted();
                }
            } else {
                Logger2.warn("Image.WatermarkManager", "putToDiskCache failed, editor = null, %s", describeRequest(loadId, watermarkUrl));
            }
        } catch (Exception e) {
            Logger2.warn("Image.WatermarkManager", "putToDiskCache failed, %s", describeRequest(loadId, watermarkUrl));
        }
    }

    /**
     * Returns false on any IOException from opening, writing or closing the file. If write throws,
     * close still runs in finally.
     */
    private boolean writeBytesToFile(File file, byte[] data) {
        try {
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
            try {
                output.write(data, 0, data.length);
            } finally {
                output.close();
            }
            return true;
        } catch (IOException e) {
            Logger2.warn("Image.WatermarkManager", "Failed to writeByteDataToFile e:" + e);
            return false;
        }
    }

    /**
     * Returns the entry's file, or null when the key is missing, the cache cannot be opened or
     * anything throws. tryLoadFromDiskCache then decodes the file by its path.
     */
    private File getFromDiskCache(Context context, long loadId, String watermarkUrl) {
        try {
            String key = ImageUtils.md5Hex(watermarkUrl.getBytes());
            DiskLruCache diskCache = getDiskCache(context);
            if (diskCache == null) {
                return null;
            }
            DiskLruCache.Value value = diskCache.get(key);
            if (value != null) {
                return value.getFile(0);
            }
        } catch (Exception e) {
            Logger2.warn("Image.WatermarkManager", "getFromDiskCache failed, %s", describeRequest(loadId, watermarkUrl));
        }
        return null;
    }

    /**
     * Shared log suffix for the disk and decode messages.
     */
    private String describeRequest(long loadId, String watermarkUrl) {
        return SafeFormatUtils.safeFormat("loadId:%d, watermarkUrl:%s", loadId, watermarkUrl);
    }

    /**
     * submitDecodeTask runs this task on an IO thread, and callers block in get. Its steps run in
     * this order: check disk again, fetch from the CDN, decode into the memory map, then write the
     * raw bytes to disk.
     */
    public class DecodeTask extends FutureTask<Bitmap> {
        public DecodeTask(WatermarkInfo watermarkInfo) {
            super(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return decode();
                }

                public Bitmap decode() throws Exception {
                    Bitmap watermarkBitmap = null;
                    long start = Clock.now();
                    String watermarkUrl = watermarkInfo.watermarkUrl;
                    try {
                        // check disk cache again
                        if (tryLoadFromDiskCache(NewBaseApplication.getContext(), watermarkInfo)) {
                            return SafeCollections.get(bitmapCache, watermarkUrl);
                        }

                        CdnRequestOptions options = new CdnRequestOptions();
                        options.loadId = watermarkInfo.loadId;
                        // fetchByteArray blocks this IO thread. Null or empty data skips both
                        // caches and returns null, which drawWatermark turns into
                        // IllegalStateException.
                        byte[] data = getCdnClient().createDataTask(watermarkUrl, options).fetchByteArray();
                        if (data != null && data.length > 0) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            watermarkBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                            if (watermarkBitmap != null) {
                                bitmapCache.put(watermarkUrl, watermarkBitmap);
                            }
                            // The bytes are stored whenever the fetch returned data, whether or
                            // not they decoded.
                            putToDiskCache(NewBaseApplication.getContext(), watermarkInfo.loadId, watermarkUrl, data);
                        }
                    } finally {
                        Logger2.info("Image.WatermarkManager", "watermarkDecodeTask finish, cost:%d, watermarkInfo:%s",
                                Clock.elapsedSince(start), watermarkInfo);
                        // Removal in finally comes after the memory put, so a later caller either
                        // finds the bitmap in memory or starts a new task. If the fetch throws,
                        // the entry is still cleared and waiters see the exception through get.
                        decodeTasks.remove(watermarkUrl);
                    }
                    return watermarkBitmap;
                }
            });
        }
    }

    /**
     * The JVM initializes this class, and with it the instance, on its first access from
     * getInstance.
     */
    private static class SingletonHolder {
        static final WatermarkManager instance = new WatermarkManager();
    }
}
