package com.valdanor.pinduoduo.glide.image;

import com.bumptech.glide.util.Clock;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.g_2;
import com.bumptech.glide.util.ImageUtils;
import com.bumptech.glide.load.engine.diskcache.e;
import com.bumptech.glide.load.engine.diskcache.f;
import com.bumptech.glide.load.engine.diskcache.g;
import com.bumptech.glide.load.resource.c.j;
import com.bumptech.glide.load.resource.c.m;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.glide.business.EmptyBusiness;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.business.ImplRegistry;
import com.valdanor.pinduoduo.glide.cache.relation.WebImageRelationCache;
import com.valdanor.pinduoduo.glide.cdn.CdnModelLoader;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.config.provider.DefaultConfigProvider;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadMonitor;
import com.valdanor.pinduoduo.glide.monitor.ImageReportManager;
import com.valdanor.pinduoduo.glide.monitor.NoopImageReport;
import com.valdanor.pinduoduo.glide.monitor.RunnableMonitor;
import com.valdanor.pinduoduo.glide.util.TitanConfigHelper;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.InputStream;

/**
 * Applies image-loading settings while the builder is configured, then registers loaders and
 * decoders once the Glide instance exists.
 */
public class PddGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        ImplRegistry.providerClass = EmptyBusiness.class;
        ImplRegistry.monitorClass = NoopImageReport.class;
        ImplRegistry.configClass = DefaultConfigProvider.class;
        ImageBusiness.clearCache();
        int defaultCacheSizeKb = GlideConfigManager.getInstance().getDefaultCacheSize();
        // The configured size is in KB and the builder takes bytes, so a default of 51200 KB gives
        // 52,428,800 bytes.
        int cacheSize = defaultCacheSizeKb * 1024;
        // The cap only lowers the size, so a default below 30720 KB is kept as is, and a larger
        // one becomes 31,457,280 bytes.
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
            // This branch skips disk cache pre-creation and the PNet preload, which only run in
            // the else branch.
            builder.a(new e(context, cacheSize,
                    g.DEFAULT, "titan_image_disk_cache"));
            Logger2.info("Image.PddGlideModule", "titan independent disk cache dir");
        } else {
            if (GlideConfigManager.getInstance().isPreCreateDiskCacheEnabled()) {
                // One factory is passed to the builder and wrapped by the provider, and the same
                // provider is given to the background task, so the preparation acts on the cache
                // the builder will use.
                e factory = new e(context, cacheSize, g.DEFAULT);
                f provider = new f(factory);
                builder.a(factory).a(provider);
                scheduleDiskCachePreparation(g.DEFAULT, provider);

                // The permanent cache gets its size from g_2, not from cacheSize, so the
                // low-storage cap does not limit it.
                long permanentDirCacheSize = g_2.a().a(g.PERMANENT);
                f cacheProvider = new f(new e(context,
                        permanentDirCacheSize, g.PERMANENT));
                builder.b(cacheProvider);
                scheduleDiskCachePreparation(g.PERMANENT, cacheProvider);
            } else {
                builder.a(new e(context, cacheSize, g.DEFAULT));
            }

            // PNet预加载
            if (GlideConfigManager.getInstance().isPNetEnabled() && GlideConfigManager.getInstance().isPNetPreloadEnabled()) {
                // Preloading runs on an IO thread so module setup does not wait on it, and only
                // when both PNet flags are on.
                ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideModule#preloadPNet", () -> preloadPNet());
            }
        }

        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // Thread counts and the bitmap pool come from config here, so changing them needs no
        // change to this module.
        builder.a(RunnableMonitor.getInstance())
                .a(GlideConfigManager.getInstance().getDiskCoreThreads())
                .b(GlideConfigManager.getInstance().getSourceCoreThreadsIncrement())
                .a(ImageBusiness.getBitmapPool())
                .c(GlideConfigManager.getInstance().getGlideCorePoolSize());

        com.bumptech.glide.monitor.c.a().a(ImageLoadMonitor.getInstance());

        // Sampling is decided later on the shared Image handler, so the monitor flags set below
        // keep their prior values until this runnable runs.
        HandlerBuilder.generateShare(ThreadBiz.Image).noLog().build().post("PddGlideModule#applyOptions", new Runnable() {
            @Override
            public void run() {
                long start = Clock.now();
                boolean isHitCmtSampling = EventTracker.getInstance().isHitSampling(ReportType.CUSTOM_REPORT,
                        ImageReportManager.getCmtSamplingRate());
                boolean isHitLargeImageSampling = EventTracker.getInstance().isHitSampling(ReportType.CUSTOM_REPORT,
                        ImageReportManager.getLargeImageSamplingRate());
                // For static resources, the report type's own code is passed as the sampling rate.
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

        // The relation cache factory is installed only when the AB flag is on; otherwise the
        // library's own setting stays.
        if (GlideAbConfig.getInstance().isUseRelationCache()) {
            com.bumptech.glide.b.a.b_2.a(new com.bumptech.glide.b.a.b_2.a_2() {
                @Override
                public com.bumptech.glide.b.a.a_2 a() {
                    return new WebImageRelationCache();
                }
            });
        }
    }

    private static void preloadPNet() {
        ImageBusiness.getCdnSource();
    }

    /**
     * Any exception is caught and logged with the directory type, so a failed preparation never
     * escapes the IO task. Glide then opens the cache itself on first use.
     */
    private static void preCreateDiskLruCache(com.bumptech.glide.load.engine.a_2.b_2 provider, g cacheDir) {
        try {
            com.bumptech.glide.load.engine.b.b_2 cache = provider.a();
            // Only caches of type b.a_2 are prepared early; other results are left untouched.
            if (cache instanceof com.bumptech.glide.load.engine.b.a_2) {
                ((com.bumptech.glide.load.engine.b.a_2) cache).a();
            }
        } catch (Exception e) {
            Logger2.error("Image.PddGlideModule", "preCreateDiskLruCache throw:%s, dirType:%s", e, cacheDir);
        }
    }

    private void scheduleDiskCachePreparation(g cacheDir, com.bumptech.glide.load.engine.a_2.b_2 provider) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideModule#createDiskCache", () -> preCreateDiskLruCache(provider, cacheDir));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new CdnModelLoader.CdnModelLoaderFactory(context));
        Glide.setWebpDecoderFactory(new com.bumptech.glide.i.b_2.a_2() {
            @Override
            public com.bumptech.glide.i.a_2 a() {
                return ImageBusiness.createWebpDecoder();
            }
        });

        j.a(new j.a_2() {
            @Override
            public m a(String key) {
                return ImageBusiness.createDecoder(key);
            }
        });
    }

    // true when the first storage value is between 0 and 16 GB
    private boolean isLowMemoryDevice() {
        // Values above zero and below 16 after dividing by 1024 three times count as low. For
        // example, 8,589,934,592 gives 8.0, which counts as low, and 0 or a negative value does
        // not.
        float ru = ImageUtils.getInternalStorageStats()[0] / 1024.0f / 1024 / 1024;
        return ru < 16 && ru > 0;
    }
}
