/*
 * Receives Glide load lifecycle callbacks through the GlideMonitor interface and turns them into
 * log lines and reports sent through ReportUtil. Timing is kept on each ImageLoadRecord: bindUrl
 * stamps its start time, and the ready, failure, end and cancel callbacks compute the elapsed
 * total from that stamp. Most reporting work is posted to a shared Image-thread handler. There,
 * failures are sorted by classifyException and detailed by reportLoadFailure, and both failures
 * and successes go through reportResult. Three enable flags gate large-image reporting and the two
 * result channels, and debug mode forces each of them on.
 */
package com.valdanor.pinduoduo.glide.monitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.melvetor.android.common.build.AppBuildConfig;
import com.bumptech.glide.Glide2;
import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.monitor.FrameStats;
import com.bumptech.glide.monitor.GlideMonitor;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.util.Clock;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.callback.ImageLoadListener;
import com.valdanor.pinduoduo.glide.pdic.PdicException;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * A single process-wide instance is exposed through getInstance, and its flags and caches are
 * shared by every load it observes.
 */
public class ImageLoadMonitor implements GlideMonitor {

    /**
     * Static, but assigned in the constructor, so it is only set once the singleton has been
     * created. All posted callback work runs on this handler.
     */
    private static PddHandler handler;
    private static ImageLoadMonitor sInstance;
    /**
     * Creation time of the monitor, used by onDecodeFailure as the anchor for its one-off
     * interval.
     */
    private final long startTime;
    /**
     * Cached device and thread-pool figures that are merged into each monitor report. It is filled
     * by getExtraInfoMap on first use.
     */
    private final Map<String, Long> extraInfo = new HashMap<>();
    /**
     * Written only by getExtraInfoMap, so reportResult must call that method before reading this
     * field.
     */
    private int screenWidth;

    private boolean monitorEnabled = false;
    private boolean reportEnabled = false;
    private boolean largeImageEnabled = false;

    /**
     * Zero means the one-off report in onDecodeFailure has not yet been sent.
     */
    private long firstPlayCost = 0;

    /**
     * Reading the holder's static field triggers class initialisation, which builds the instance
     * the first time it is asked for.
     */
    public static ImageLoadMonitor getInstance() {
        if (sInstance == null) {
            sInstance = SingletonHolder.instance;
        }
        return sInstance;
    }

    private static class SingletonHolder {
        static final ImageLoadMonitor instance = new ImageLoadMonitor();
    }

    private ImageLoadMonitor() {
        handler = HandlerBuilder.generateShare(ThreadBiz.Image).noLog().build();
        startTime = com.bumptech.glide.util.Clock.now();
    }

    public void setMonitorEnabled(boolean enable) {
        // Computed once, at call time. If debug mode changes later, the flag keeps its old value
        // until this setter is called again. The same holds for the two setters below.
        this.monitorEnabled = enable || GlideAbConfig.getInstance().isDebugMode();
    }

    public void setReportEnabled(boolean enable) {
        this.reportEnabled = enable || GlideAbConfig.getInstance().isDebugMode();
    }

    public void setLargeImageEnabled(boolean enable) {
        this.largeImageEnabled = enable || GlideAbConfig.getInstance().isDebugMode();
    }

    @Override
    public void onDecodeVideo(Map<String, String> cdnInfo) {
        // Only reported when ReportUtil.isCdnEnabled allows it for these arguments.
        // onGlideException uses the same gate.
        if (ReportUtil.isCdnEnabled(2, true)) {
            ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -3, cdnInfo);
        }
    }

    @Override
    public void onLoadInfo(Map<String, String> cdnInfo) {
        ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -8, cdnInfo);
    }

    @Override
    public void onRequestInfo(Map<String, String> cdnInfo) {
        ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -9, cdnInfo);
    }

    @Override
    public void onGlideException(Map<String, String> cdnInfo, String tag) {
        if (ReportUtil.isCdnEnabled(2, true)) {
            // The event code is chosen by the tag: a tag equal to DiskCacheStrategy.SOURCE's name
            // gets one code, and any other tag, including null, gets the other.
            if (com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeEquals(DiskCacheStrategy.SOURCE.name(), (Object) tag)) {
                ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -11, cdnInfo);
            } else {
                ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -10, cdnInfo);
            }
        }
    }

    @Override
    public void onLoadSize(ImageLoadRecord model, int width, int height) {
        reportSizeEvent(model, width, height, -12);
    }

    @Override
    public void onLoadEndSize(ImageLoadRecord model, int width, int height) {
        reportSizeEvent(model, width, height, -13);
    }

    @Override
    public void onExtraInfo(Map<String, String> cdnInfo) {
        ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -14, cdnInfo);
    }

    @Override
    public void onLoadInfoWithKey(Map<String, String> cdnInfo, String hasPage) {
        ReportUtil.reportCdnEventDetail(ImageReportManager.getSecondaryReportId(), -15, cdnInfo, hasPage);
    }

    /**
     * Shared by onLoadSize and onLoadEnd Size, which differ only in the event code they pass.
     * Records with no rewrite URL are dropped before any map is built.
     */
    private void reportSizeEvent(ImageLoadRecord tp, int width, int height, int errorCode) {
        if (TextUtils.isEmpty(tp.rewriteUrl)) {
            return;
        }
        HashMap<String, String> cdnInfo = new HashMap<>(8);

        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "url", (Object) tp.rewriteUrl);
        if (!TextUtils.isEmpty(tp.getTag())) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "bizInfo", (Object) tp.getTag());
        }
        if (!TextUtils.isEmpty(tp.tId)) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "transformId", (Object) tp.tId);
        }
        // Numbers are stored as strings because the map handed to reportCdnEvent holds only
        // strings.
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "loadId", (Object) String.valueOf(tp.loadId));
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "width", (Object) String.valueOf(width));
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "height", (Object) String.valueOf(height));

        ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), errorCode, cdnInfo);
    }

    @Override
    public void onLoadStart(ImageLoadRecord record) {
        if (!largeImageEnabled) {
            return;
        }
        if (TextUtils.isEmpty(record.rewriteUrl)) {
            return;
        }
        // Two tests decide what counts as large. Rewritable images are reported when either side
        // reaches the width limit; for example, with a limit of 2000, an image of 1000x2500 is
        // reported. Other images are reported when their pixel count exceeds the Glide threshold.
        int maxWidth = GlideOptimizeParams.getInstance().getLargeImageMonitorWidth();
        if (record.allowRewrite && record.oWidth < maxWidth && record.oHeight < maxWidth) {
            return;
        }
        // Widening to long before multiplying keeps large sides from overflowing; 50000x50000 is
        // 2.5 billion, which is past the int range.
        if (!record.allowRewrite && (long) record.oWidth * record.oHeight <= Glide2.getInstance().getLargeImagePixelThreshold()) {
            return;
        }
        Logger2.warn("Image.GlideUtils", "large resolution, loadId:%d, originWidth:%d, originHeight:%d",
                record.loadId, record.oWidth, record.oHeight);
        HashMap<String, String> cdnInfo = new HashMap<>(2);
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "url", (Object) record.rewriteUrl);
        if (!TextUtils.isEmpty(record.getTag())) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "bizInfo", (Object) record.getTag());
        }
        HashMap<String, Long> extra = new HashMap<>(2);
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) extra, "width", (Object) Long.valueOf(record.oWidth));
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) extra, "height", (Object) Long.valueOf(record.oHeight));
        ReportUtil.reportWithParams(ImageReportManager.getQuaternaryReportId(), null, cdnInfo, extra);
    }

    @Override
    public void onFrameStats(final FrameStats stats) {
        if (!ReportUtil.isCdnEnabled(2, false)) {
            return;
        }
        // A handler is built from the shared Image pool on each call, instead of using the static
        // field, and the averaging runs there.
        HandlerBuilder.generateShare(ThreadBiz.Image).noLog().build().post("Image#LoadMonitorManager", new Runnable() {
            @Override
            public void run() {
                try {
                    // Intervals 16, 17 and 18 give a total of 51, so the reported average is 17.
                    int size = Math.min(stats.frameIntervals.size(), 10);  // 使用的前10个数据来统计要上报的值
                    long total = 0L;
                    for (int i = 0; i < size; i++) {
                        total += stats.frameIntervals.get(i);
                    }
                    long actualAverage = total / size;
                    Map<String, String> strMap = new HashMap<>(5);
                    strMap.put("url", stats.tag);  // 图片url
                    strMap.put("pageSn", stats.url);  // 页面sn
                    strMap.put("drawable_type", stats.name);
                    Map<String, Long> longMap = new HashMap<>(4);
                    longMap.put("ideal_play_duration", stats.expectedInterval);  // 单次理想播放时长
                    longMap.put("actual_play_duration", actualAverage);   // 单次实际播放时长
                    longMap.put("intrinsic_loop_count", stats.totalDuration);
                    Logger2.debug("Image.GlideUtils", "reportAnimatedImagePlayPerformance, strData: %s, longData: %s", strMap, longMap);
                    ReportUtil.reportWithParams(ImageReportManager.getSenaryReportId(), null, strMap, longMap);
                } catch (Throwable e) {
                    Logger2.warn("Image.GlideUtils", "reportAnimatedImagePlayPerformance throw e: " + e);
                }
            }
        });
    }

    @Override
    public void onDecodeFailure(long loadId, String url) {
        // Only the first animated play after the monitor was created is reported.
        if (firstPlayCost == 0) {
            // Measured from the monitor's creation, not from the load, so the value is the time
            // between monitor start-up and this first callback.
            firstPlayCost = Clock.elapsedSince(startTime);
            HashMap<String, String> strMap = new HashMap<>();
            final String empty = "empty";
            // A null url is reported as the literal "empty" so that the key is always present.
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) strMap, "url", url != null ? (Object) url : empty);
            HashMap<String, Long> longMap = new HashMap<>();
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) longMap, "loadId", (Object) loadId);
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) longMap, "interval", (Object) firstPlayCost);
            Logger2.info("Image.GlideUtils",
                    "animated webp first play, loadId:%d, interval:%d, url:%s",
                    loadId, firstPlayCost, url);
            ReportUtil.reportWithParams(90459, null, strMap, longMap);
        }
    }

    @Override
    public void onFinishInfo(Map<String, String> cdnInfo) {
        if (ReportUtil.isCdnEnabled(2, false)) {
            ReportUtil.reportCdnEvent(ImageReportManager.getSecondaryReportId(), -7, cdnInfo);
        }
    }

    /**
     * Returns the cached map once it holds any entry. If the lookup throws before the first put,
     * the map stays empty and the next call tries again. Example: with 8 processors and a
     * source-thread increment of 2, a_coreThreads is 10.
     */
    private Map<String, Long> getExtraInfoMap() {
        if (!extraInfo.isEmpty()) {
            return extraInfo;
        }
        try {
            screenWidth = NewBaseApplication.getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = NewBaseApplication.getContext().getResources().getDisplayMetrics().heightPixels;
            extraInfo.put("a_coreThreads", Long.valueOf(Runtime.getRuntime().availableProcessors()
                    + GlideConfigManager.getInstance().getSourceCoreThreadsIncrement()));
            extraInfo.put("a_diskCoreThreads", Long.valueOf(GlideConfigManager.getInstance().getDiskCoreThreads()));
            extraInfo.put("a_screenWidth", Long.valueOf(screenWidth));
            extraInfo.put("a_screenHeight", Long.valueOf(screenHeight));

        } catch (Exception e) {
            Logger2.error("Image.GlideUtils", "getExtraInfoMap occur e: " + e);
        }
        return extraInfo;
    }

    /**
     * Must run before the completion callbacks, which compute total by subtracting this startTime.
     * totalSize and model are not read.
     */
    public void bindUrl(String url, long totalSize, String model, ImageLoadRecord businessOptions) {
        if (businessOptions == null) {
            return;
        }
        businessOptions.rewriteUrl = url;
        businessOptions.startTime = com.bumptech.glide.util.Clock.now();
    }

    @Override
    public void onResourceReady(final Target target, final boolean async, final ImageLoadRecord businessOptions) {
        if (businessOptions == null) {
            if (GlideAbConfig.getInstance().isDebugMode()) {
                Logger2.warn("Image.GlideUtils", "onLoadSuccess businessOptions == null, stackInfo:" + com.bumptech.glide.util.StackTraceHelper.getStackInfo());
            }
            return;
        }
        // Elapsed load time is fixed here, on the calling thread, before any posting happens.
        businessOptions.total = com.bumptech.glide.util.Clock.elapsedSince(businessOptions.startTime);
        // When this flag is true, logging and the skip checks are moved into the posted task. When
        // it is false, they run here first, and skipped loads are never posted at all.
        final boolean sameThread = Glide2.getInstance().isAsyncMonitorEnabled();
        if (!sameThread) {
            logResourceReady(businessOptions, async, "");
            if (businessOptions.combine
                    || shouldSkipReport()
                    || (async && businessOptions.bizTag == null)) {
                return;
            }
        }
        // View size is read on the calling thread in both modes, before the task is posted.
        if (target instanceof ViewTarget) {
            View view = ((ViewTarget<?, ?>) target).getView();
            if (view != null) {
                businessOptions.vWidth = view.getWidth();
                businessOptions.vHeight = view.getHeight();
            }
        }
        handler.post("LoadMonitorManager#onImageLoadSuccess", new Runnable() {
            @Override
            public void run() {
                if (sameThread) {
                    logResourceReady(businessOptions, async, "");
                    if (businessOptions.combine
                            || shouldSkipReport()
                            || (async && businessOptions.bizTag == null)) {
                        return;
                    }
                }
                reportResult(businessOptions, "success");
                if (GlideAbConfig.getInstance().isDebugMode()) {
                    Logger2.info("Image.GlideUtils", "onLoadSuccess, " + businessOptions);
                }
            }
        });
    }

    /**
     * Preloaded records get " atFrontOfQueue" appended to the message. The record's own
     * describe(async) text always ends the line.
     */
    private void logResourceReady(ImageLoadRecord businessOptions, boolean async, String threadInfo) {
        String msg = "onResourceReady, loadId:" + businessOptions.loadId + threadInfo
                + ", cost:" + businessOptions.total + ", resource:" + businessOptions.resource;
        Logger2.info("Image.GlideUtils", (businessOptions.preloaded ? (msg + " atFrontOfQueue") : msg) + businessOptions.describe(async));
    }

    private String buildErrorMessage(ImageLoadRecord businessOptions, String threadInfo) {
        return "Exception, loadId:" + businessOptions.loadId + threadInfo
                + ", cost:" + businessOptions.total + businessOptions.describe(false) + "\n" + businessOptions.pageType;
    }

    /**
     * Reports the record's remark under emptyUrlStack. Both failure callbacks send records with
     * enableDecode set here instead of through the normal failure path.
     */
    private void reportEmptyUrlStack(ImageLoadRecord businessOptions) {
        if (ReportUtil.isCdnEnabled(2, true)) {
            HashMap<String, String> cdnInfo = new HashMap<>();
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "emptyUrlStack", (Object) businessOptions.remark);
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "bizInfo", (Object) businessOptions.getTag());
            ReportUtil.reportCdnEvent(ImageReportManager.getPrimaryReportId(), -4, cdnInfo);
        }
    }

    @Override
    public void onTargetException(Exception e, final Target target, final ImageLoadRecord businessOptions) {
        if (businessOptions == null) {
            if (GlideAbConfig.getInstance().isDebugMode()) {
                Logger2.warn("Image.GlideUtils", "onImageLoadFailed businessOptions == null, stackInfo:" + com.bumptech.glide.util.StackTraceHelper.getStackInfo());
            }
            return;
        }
        // A missing exception is replaced with one whose message is "decodeFailed", so
        // classifyException sorts it as a decode failure.
        if (e == null) {
            e = new Exception("decodeFailed");
        }
        businessOptions.total = com.bumptech.glide.util.Clock.elapsedSince(businessOptions.startTime);
        // Overwrites pageType with the exception text. buildErrorMessage prints this text, and
        // reportLoadFailure searches it for file-error phrases.
        businessOptions.pageType = e.toString();
        // Built on the calling thread as target class, then view class, then context class,
        // separated by ": ". Each part is added only if the one before it is present.
        final StringBuilder targetInfo = new StringBuilder();
        if (target != null) {
            targetInfo.append(target.getClass().getName());
            if (target instanceof ViewTarget) {
                View view = ((ViewTarget<?, ?>) target).getView();
                if (view != null) {
                    targetInfo.append(": ").append(view.getClass().getName());
                    Context context = view.getContext();
                    if (context != null) {
                        targetInfo.append(": ").append(context.getClass().getName());
                    }
                }
            }
        }
        final Exception finalE = e;
        handler.post("LoadMonitorManager#onImageLoadFailed", new Runnable() {
            @Override
            public void run() {
                String msg = buildErrorMessage(businessOptions, "") + ", targetInfo:" + targetInfo + "\n";
                // Records with enableDecode skip classification and result reporting entirely.
                if (businessOptions.enableDecode) {
                    Logger2.error("Image.GlideUtils", msg + businessOptions.remark);
                    reportEmptyUrlStack(businessOptions);
                } else {
                    Logger2.error("Image.GlideUtils", msg + Log.getStackTraceString(finalE));
                    if (businessOptions.combine) {
                        return;
                    }
                    // reportLoadFailure has its own experiment gate, so it runs even when
                    // shouldSkipReport would block the result report below.
                    String errorType = classifyException(finalE);
                    reportLoadFailure(errorType, businessOptions);
                    if (shouldSkipReport()) {
                        return;
                    }
                    reportResult(businessOptions, errorType);
                    if (GlideAbConfig.getInstance().isDebugMode()) {
                        Logger2.warn("Image.GlideUtils", "onLoadFailed, " + businessOptions);
                    }
                }
            }
        });
    }

    @Override
    public void onLoadEnd(final ImageLoadRecord businessOptions) {
        businessOptions.total = com.bumptech.glide.util.Clock.elapsedSince(businessOptions.startTime);
        logResourceReady(businessOptions, false, ", childThread");
        // These checks run before posting, so a skipped load never reaches the handler.
        if (businessOptions.combine || shouldSkipReport()) {
            return;
        }
        handler.post("LoadMonitorManager#onChildThreadLoadSuccess", new Runnable() {
            @Override
            public void run() {
                reportResult(businessOptions, "success");
                if (GlideAbConfig.getInstance().isDebugMode()) {
                    Logger2.info("Image.GlideUtils", "onChildThreadLoadSuccess, " + businessOptions);
                }
            }
        });
    }

    @Override
    public void onLoadException(Exception e, final ImageLoadRecord businessOptions) {
        if (businessOptions == null) {
            if (GlideAbConfig.getInstance().isDebugMode()) {
                Logger2.warn("Image.GlideUtils", "onChildThreadLoadFailed businessOptions == null, stackInfo:" + com.bumptech.glide.util.StackTraceHelper.getStackInfo());
            }
            return;
        }
        if (e == null) {
            e = new Exception("decodeFailed");
        }
        businessOptions.total = com.bumptech.glide.util.Clock.elapsedSince(businessOptions.startTime);
        businessOptions.pageType = e.toString();
        final Exception finalE = e;
        handler.post("LoadMonitorManager#onChildThreadLoadFailed", new Runnable() {
            @Override
            public void run() {
                String msg = buildErrorMessage(businessOptions, ", childThread");
                if (businessOptions.enableDecode) {
                    Logger2.info("Image.GlideUtils", msg + "\n" + businessOptions.remark);
                    reportEmptyUrlStack(businessOptions);
                } else {
                    Logger2.info("Image.GlideUtils", msg);
                    if (businessOptions.combine) {
                        return;
                    }
                    String errorType = classifyException(finalE);
                    reportLoadFailure(errorType, businessOptions);
                    if (shouldSkipReport()) {
                        return;
                    }
                    reportResult(businessOptions, errorType);
                    if (GlideAbConfig.getInstance().isDebugMode()) {
                        Logger2.warn("Image.GlideUtils", "onChildThreadLoadFailed, " + businessOptions);
                    }
                }
            }
        });
    }

    @Override
    public void onLoadCancel(final ImageLoadRecord tp) {
        // Cancellation is only logged and never reported.
        final long cost = com.bumptech.glide.util.Clock.elapsedSince(tp.startTime);
        Logger2.info("Image.GlideUtils", "cancel, loadId:" + tp.loadId + ", cost:" + cost + tp.describe(false));
    }

    /**
     * Lazily filled by isLoadFailPage and then kept for the life of the instance.
     */
    List<String> loadFailPages;

    private void reportLoadFailure(String errorType, ImageLoadRecord businessOptions) {
        // Controlled only by the experiment flag, independent of the monitor and report flags.
        if (!GlideAbConfig.getInstance().isPmmErrorLoadFailed()) {
            return;
        }
        String pageType = String.valueOf(businessOptions.pageType);
        Exception e = businessOptions.loadException;
        // Stays -1 when errorType matches none of the cases below.
        int errorCode = -1;
        String exception = "";
        switch (errorType) {
            case "ioFailed":
                errorCode = -1;
                break;
            case "decodeFailed":
                // The decode sub-code comes from the record's loadException, not from the
                // exception that was classified. The checks run in order, so a "No space left"
                // message wins over every later test.
                if (e != null) {
                    exception = e.toString();
                }
                if (exception.contains("No space left")) {
                    errorCode = -14;
                } else if (e instanceof PdicException) {
                    errorCode = -17;
                } else if (com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeEquals("unknown", (Object) businessOptions.iFormat)) {
                    errorCode = -15;
                } else if (exception.contains("bitmapFactoryDecodeFailed")) {
                    errorCode = -16;
                } else {
                    errorCode = -2;
                }
                break;
            case "executionFailed":
                errorCode = -3;
                break;
            case "runtimeFailed":
                errorCode = -4;
                break;
            case "fileNotFoundFailed":
                // Checked in order against the exception text stored in pageType. For example,
                // text containing "No such file or directory" gives -8, which also triggers the
                // file checks further down.
                if (pageType.contains("Permission denied")) {
                    errorCode = -7;
                } else if (pageType.contains("No such file or directory")) {
                    errorCode = -8;
                } else if (pageType.contains("Resource does not exist")) {
                    errorCode = -9;
                } else if (pageType.contains("File name too long")) {
                    errorCode = -10;
                } else if (pageType.contains("Bad address")) {
                    errorCode = -11;
                } else if (pageType.contains("I/O error")) {
                    errorCode = -12;
                } else {
                    errorCode = -5;
                }
                break;
        }
        HashMap<String, String> cdnInfo = new HashMap<>(8);
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "url", (Object) businessOptions.rewriteUrl);
        if (!TextUtils.isEmpty(businessOptions.getTag())) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "bizInfo", (Object) businessOptions.getTag());
        }
        // The record's loadException is preferred. Without it, the stored exception text is used
        // instead.
        if (businessOptions.loadException != null) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "failedException", (Object) businessOptions.loadException.toString());
        } else {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "failedException", (Object) businessOptions.pageType);
        }
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "loadThumbnailResult", (Object) businessOptions.errorMsg);
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "loadId", (Object) String.valueOf(businessOptions.loadId));
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "failedType", (Object) errorType);
        if (businessOptions.decodeMsg != null) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "imgDataHex", (Object) businessOptions.decodeMsg);
        }
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "imageFormat", (Object) businessOptions.iFormat);
        if (businessOptions.cMCodes != null) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "cdnMonitorCodes", (Object) businessOptions.cMCodes);
            // The last comma-separated code is reported separately; for example, "200,404,503"
            // gives finallyCode "503".
            String[] monitorCodeArr = com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeSplit(businessOptions.cMCodes, ",");
            int arrLength = monitorCodeArr.length;
            if (arrLength > 0) {
                com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "finallyCode", (Object) monitorCodeArr[arrLength - 1]);
            }
        }
        // For this sub-code the rewrite URL is treated as a local path, and the report records
        // whether that path exists and whether it is a regular file.
        if (errorCode == -8) {
            File file = new File(businessOptions.rewriteUrl);
            boolean exist = com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeExists(file);
            boolean isFile = file.isFile();
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "isExist", (Object) String.valueOf(exist));
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.safePut((Map) cdnInfo, "isFile", (Object) String.valueOf(isFile));
        }
        // The page is attached only when it is on the configured fail-page list; otherwise null is
        // passed.
        String hasPage = isLoadFailPage(businessOptions.pageSN) ? businessOptions.pageSN : null;
        ReportUtil.reportCdnEventDetail(ImageReportManager.getTertiaryReportId(), errorCode, cdnInfo, hasPage);
    }

    private boolean isLoadFailPage(String page) {
        if (loadFailPages == null) {
            // Read from the experiment value once, with a one-entry JSON list as the default.
            // Later changes to that value are not picked up.
            loadFailPages = JSONFormatUtils.fromJson2List(AbTestManager.getStringValue("monitor_load_fail_pages", "[\"10002\"]"), String.class);
        }
        return loadFailPages.contains(page);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap, int width, int height) {
        // Bitmaps are forwarded to a listener only in debug builds.
        if (AppBuildConfig.debugMode) {
            final ImageLoadListener imageLoadListener = ImageBusiness.getImageListener();
            if (imageLoadListener != null) {
                imageLoadListener.onImageLoaded(bitmap, width, height);
            }
        }
    }

    private boolean shouldSkipReport() {
        // Reporting is skipped only when both the monitor and report flags are off.
        return !monitorEnabled && !reportEnabled;
    }

    private void reportResult(final ImageLoadRecord businessOptions, String error) {
        // Records whose sLToBegin exceeds 4000 are dropped before either channel is used.
        if (businessOptions.sLToBegin > 4000L) {
            return;
        }
        if (monitorEnabled) {
            ImageMonitorParams params = new ImageMonitorParams(businessOptions);
            // An invalid record stops the monitor report here, and because this returns, it also
            // stops the static-resource report.
            if (!params.checkValid()) {
                return;
            }
            params.setResult(error);
            // Must come before setScreenWidthPixels, because it is what fills screenWidth.
            Map<String, Long> extraInfoMap = getExtraInfoMap();
            params.setScreenWidthPixels(screenWidth);
            Map<String, Long> longMap = params.getLongMap();
            longMap.putAll(extraInfoMap);
            Map<String, String> strMap = params.getStrMap();
            ReportUtil.reportWithParams(ImageReportManager.getQuinaryReportId(), params.getTagsMap(), strMap, longMap);
            if (AppBuildConfig.debugMode) {
                final ImageLoadListener imageLoadListener = ImageBusiness.getImageListener();
                if (imageLoadListener != null) {
                    imageLoadListener.onMonitorReport(params);
                }
            }
        }
        if (reportEnabled) {
            ReportUtil.reportStaticResources(businessOptions);
        }
    }

    /**
     * An ExecutionException whose cause is an Exception is unwrapped first. A message of exactly
     * "decodeFailed" gives "decodeFailed". Otherwise a hostname-lookup message gives "ioFailed",
     * and the type decides the rest, with "ioFailed" as the fallback. For example, a
     * FileNotFoundException gives "fileNotFoundFailed", and a plain IOException gives "ioFailed".
     */
    private String classifyException(Exception e) {
        if (e instanceof ExecutionException) {
            Throwable throwable = e.getCause();
            if (throwable instanceof Exception) {
                e = (Exception) throwable;
            }
        }
        String errorMsg = e.toString();
        String className = com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeGetMessage(e);
        String defaultReason = "decodeFailed";
        String ioFailed = "ioFailed";
        if (!com.valdanor.pinduoduo.aop_defensor.SafeCollections.safeEquals(defaultReason, (Object) className)) {
            if (!errorMsg.contains("No address associated with hostname")) {
                // An ExecutionException reaches this branch only when its cause was missing or was
                // not an Exception.
                if (e instanceof ExecutionException) {
                    defaultReason = "executionFailed";
                } else if (e instanceof RuntimeException) {
                    defaultReason = "runtimeFailed";
                } else if (e instanceof FileNotFoundException) {
                    defaultReason = "fileNotFoundFailed";
                } else {
                    defaultReason = ioFailed;
                }
            } else {
                defaultReason = ioFailed;
            }
        }
        return defaultReason;
    }
}
