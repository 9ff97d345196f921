/*
 * Configures Glide at startup and registers its URL loader. applyOptions first fills ImplRegistry
 * with default business, monitor and config classes, before any ImageBusiness or
 * GlideConfigManager call. It then sizes and picks the disk cache, sets the decode format,
 * executor sizes and optional bitmap pool, and attaches ImageLoadMonitor to Glide's MonitorHub.
 * Disk cache pre-creation and PNet preload run as IO tasks. The monitor's sampling flags are
 * decided later, in a task posted to the shared Image handler. registerComponents sends every
 * GlideUrl-to-InputStream load through the CDN model loader.
 */
package com.valdanor.pinduoduo.glide.image;

import com.bumptech.glide.util.Clock;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.util.ImageUtils;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.diskcache.DiskCacheType;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.bumptech.glide.signature.StringSignature;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.glide.business.EmptyBusiness;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.business.ImplRegistry;
import com.valdanor.pinduoduo.glide.cdn.CdnModelLoader;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.config.provider.DefaultConfigProvider;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadMonitor;
import com.valdanor.pinduoduo.glide.monitor.ImageReportManager;
import com.valdanor.pinduoduo.glide.monitor.NoopImageReport;
import com.valdanor.pinduoduo.glide.util.TitanConfigHelper;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.InputStream;

public class PddGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // These assignments come before ImageBusiness.clearCache and every GlideConfigManager read
        // below, so those calls run with the registry already filled.
        ImplRegistry.providerClass = EmptyBusiness.class;
        ImplRegistry.monitorClass = NoopImageReport.class;
        ImplRegistry.configClass = DefaultConfigProvider.class;
        ImageBusiness.clearCache();
        // The config value is in kilobytes and is multiplied by 1024 to get bytes for the factory.
        // For example, 256000 KB becomes 262144000 bytes. The int product overflows for values of
        // 2097152 KB or more.
        int defaultCacheSizeKb = GlideConfigManager.getInstance().getDefaultCacheSize();
        int cacheSize = defaultCacheSizeKb * 1024;
        // On a low-storage device the size becomes the smaller of the config value and 30720 KB.
        // For example, a 256000 KB setting drops to 30720 KB (31457280 bytes), while a 20000 KB
        // setting stays as it is.
        if (isLowMemoryDevice()) {
            // small storage: cap the disk cache at 30 MB
            defaultCacheSizeKb = defaultCacheSizeKb < 30 * 1024 ? defaultCacheSizeKb : (30 * 1024);
            cacheSize = defaultCacheSizeKb * 1024;
            Logger2.info("Image.PddGlideModule", "use storage opt byte cacheSize:" + cacheSize);
        } else {
            Logger2.info("Image.PddGlideModule", "default glide byte cacheSize:" + cacheSize);
        }

        // titan uses its own disk cache directory
        if (TitanConfigHelper.isTitanEnabled()) {
            // A named directory under the app's internal cache keeps these entries apart from the
            // default one. This branch also skips both disk cache pre-creation and PNet preload.
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "titan_image_disk_cache", cacheSize));
            Logger2.info("Image.PddGlideModule", "titan independent disk cache dir");
        } else {
            if (GlideConfigManager.getInstance().isPreCreateDiskCacheEnabled()) {
                // The same factory goes to the builder and to the background task, so the
                // preparation opens the cache the builder will use.
                DiskCache.Factory factory = new InternalCacheDiskCacheFactory(context, cacheSize);
                builder.setDiskCache(factory);
                scheduleDiskCachePreparation(DiskCacheType.DEFAULT, factory);
            } else {
                builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheSize));
            }

            // PNet预加载
            if (GlideConfigManager.getInstance().isPNetEnabled() && GlideConfigManager.getInstance().isPNetPreloadEnabled()) {
                // The preload only runs when both PNet flags are on. The task does nothing but
                // call ImageBusiness.getCdnSource on an IO thread.
                ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideModule#preloadPNet", () -> preloadPNet());
            }
        }

        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // The disk cache pool size comes straight from config. The resize pool is the processor
        // count plus a config increment, so 8 cores and an increment of 2 give 10 threads.
        builder.setDiskCacheService(new FifoPriorityThreadPoolExecutor(GlideConfigManager.getInstance().getDiskCoreThreads()))
                .setResizeService(new FifoPriorityThreadPoolExecutor(Runtime.getRuntime().availableProcessors()
                        + GlideConfigManager.getInstance().getSourceCoreThreadsIncrement()));
        // A pool supplied by ImageBusiness replaces the builder's own pool. When it is null, the
        // builder keeps its default.
        if (ImageBusiness.getBitmapPool() != null) {
            builder.setBitmapPool(ImageBusiness.getBitmapPool());
        }

        // Glide's load events reach ImageLoadMonitor from here. Whether the monitor records,
        // reports or tracks large images depends on the flags set in the posted task below.
        com.bumptech.glide.monitor.MonitorHub.getInstance().setListener(ImageLoadMonitor.getInstance());

        // The three sampling checks run on the shared Image handler, not inline. Each result
        // switches one monitor flag on its own, and the time the checks took is logged.
        HandlerBuilder.generateShare(ThreadBiz.Image).noLog().build().post("PddGlideModule#applyOptions", new Runnable() {
            @Override
            public void run() {
                long start = Clock.now();
                boolean isHitCmtSampling = EventTracker.getInstance().isHitSampling(ReportType.CUSTOM_REPORT,
                        ImageReportManager.getCmtSamplingRate());
                boolean isHitLargeImageSampling = EventTracker.getInstance().isHitSampling(ReportType.CUSTOM_REPORT,
                        ImageReportManager.getLargeImageSamplingRate());
                // The resource check passes the report type's own code as its rate argument, while
                // the other two checks take their rates from ImageReportManager.
                boolean isHitStaticResSampling = EventTracker.getInstance().isHitSampling(ReportType.IMAGE_RESOURCE_REPORT,
                        ReportType.IMAGE_RESOURCE_REPORT.getCode());
                Logger2.info("Image.PddGlideModule", "isHitCmtSampling:" + isHitCmtSampling +
                        ", isHitStaticResSampling:" + isHitStaticResSampling +
                        ", isHitLargeImageSampling:" + isHitLargeImageSampling +
                        ", cost:" + Clock.elapsedSince(start));
                ImageLoadMonitor.getInstance().setMonitorEnabled(isHitCmtSampling);
                ImageLoadMonitor.getInstance().setReportEnabled(isHitStaticResSampling);
                ImageLoadMonitor.getInstance().setLargeImageEnabled(isHitLargeImageSampling);
            }
        });
    }

    private static void preloadPNet() {
        ImageBusiness.getCdnSource();
    }

    /**
     * The lookup result is thrown away; only the side effect of opening the cache matters. Any
     * exception from building or reading the cache is logged with the directory type and not
     * rethrown.
     */
    private static void preCreateDiskLruCache(DiskCache.Factory factory, DiskCacheType cacheDir) {
        try {
            // The first lookup opens the cache journal.
            DiskCache cache = factory.build();
            if (cache != null) {
                cache.get(new StringSignature("pre-create"));
            }
        } catch (Exception e) {
            Logger2.error("Image.PddGlideModule", "preCreateDiskLruCache throw:%s, dirType:%s", e, cacheDir);
        }
    }

    /**
     * cacheDir only labels the error log. The factory passed in is the same object already handed
     * to the builder.
     */
    private void scheduleDiskCachePreparation(DiskCacheType cacheDir, DiskCache.Factory factory) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideModule#createDiskCache", () -> preCreateDiskLruCache(factory, cacheDir));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new CdnModelLoader.CdnModelLoaderFactory(context));
    }

    // true when the first storage value is between 0 and 16 GB
    private boolean isLowMemoryDevice() {
        // Index 0 of the storage stats is divided down by 1024 three times to get GB. For example,
        // 17179869184 gives 16.0, which is not below 16, so exactly 16 GB does not count as low. A
        // reading of 0 or below also does not count as low.
        float ru = ImageUtils.getInternalStorageStats()[0] / 1024.0f / 1024 / 1024;
        return ru < 16 && ru > 0;
    }
}
