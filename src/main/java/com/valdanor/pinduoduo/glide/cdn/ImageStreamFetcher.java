/*
 * Glide data fetcher that returns image bytes as an InputStream, taken first from local component
 * resources and otherwise from the CDN client. loadStream works synchronously with a group task.
 * load starts an IP task, registers this object as its callback and delivers the stream through
 * LoadCallback in onResult; the record, callback and start time it stores in fields are read
 * there. The reload methods rewrite the URL and run the matching load again. Time spent is added
 * to the record's loadData, and monitor data is copied from the task.
 */
package com.valdanor.pinduoduo.glide.cdn;

import com.bumptech.glide.load.model.ImageLoadRecord;

import com.bumptech.glide.util.Clock;

import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.monitor.LoadSteps;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.FetchCallback;
import com.valdanor.basiccomponent.cdn.FetchTask;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.glide.config.GlideAbConfig;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.monitor.MonitorInfoCopier;
import com.valdanor.pinduoduo.glide.pdic.PdicInitializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageStreamFetcher implements DataFetcher<InputStream>, FetchCallback {
    private final CdnClient cdnClient;
    /**
     * The latest CDN task; it is replaced on each request and used by onResult, cleanup and
     * cancel.
     */
    private FetchTask cdnRequest;
    private LoadCallback callback;
    /**
     * Both the URL to fetch and the id Glide sees; checkPdicSupport, the decode-failure check in
     * load and the reload methods may rewrite it before a request.
     */
    private String currentUrl;
    private ImageLoadRecord loadRequest;
    private long startTime;

    public ImageStreamFetcher(CdnClient cdnClient, String url) {
        this.cdnClient = cdnClient;
        this.currentUrl = url;
    }

    /**
     * Glide's synchronous load; Glide passes no load record.
     */
    @Override
    public InputStream loadData(Priority priority) throws Exception {
        return loadStream(priority, null);
    }

    /**
     * Receives the result of an asynchronous load (see the callback variant of load).
     */
    public interface LoadCallback {
        void onDataReady(InputStream data, Exception error);
    }

    /**
     * The record may be null, as it is from loadData; the component lookup then returns null and
     * the request goes out with default options.
     */
    public InputStream loadStream(Priority priority, ImageLoadRecord record) throws Exception {
        checkPdicSupport();

        long startMs = Clock.now();
        byte[] bytes = ComponentResourceManager.getInstance().getComponentBytes(record, startMs);
        if (bytes != null && bytes.length > 0) {
            if (record != null) {
                // On a component hit, only the lookup time in fComponent counts towards loadData.
                record.loadData += record.fComponent;
                LoadSteps.appendCostTime(record, ", loadData:", record.loadData);
            }
            return ContentLengthInputStream.obtain(new ByteArrayInputStream(bytes), bytes.length);
        } else {
            // 构建同步的CdnRequest,获取对象
            CdnRequestOptions cdnRequestOptions = new CdnRequestOptions();
            if (record != null) {
                cdnRequestOptions.loadId = record.loadId;
                cdnRequestOptions.tag = record;
                if (record.fromPrefetch) {
                    cdnRequestOptions.retryCount = 1;
                }
                if (record.headers != null && record.headers.size() > 0) {
                    cdnRequestOptions.addCommonHeaders(record.headers);
                }
            }
            cdnRequestOptions.asyncTimeout = GlideOptimizeParams.getInstance().getAsyncTimeoutValue();
            cdnRequestOptions.parallelRequestCount = GlideOptimizeParams.getInstance().getParallelRequestCount();
            cdnRequest = cdnClient.createGroupTask(currentUrl, cdnRequestOptions);
            byte[] byteArray;
            try {
                // Blocks until the group task returns bytes. An exception reaches the caller only
                // after the finally block has recorded monitor data and elapsed time.
                byteArray = cdnRequest.fetchByteArray();
            } finally {
                MonitorInfoCopier.copyMonitorInfo(cdnRequest.getMonitor(), record);
                if (record != null) {
                    // Measured from startMs, so this already includes the component lookup time.
                    record.loadData += Clock.elapsedSince(startMs);
                    LoadSteps.appendCostTime(record, ", loadData:", record.loadData);
                }
            }
            return ContentLengthInputStream.obtain(new ByteArrayInputStream(byteArray), byteArray.length);
        }
    }

    /**
     * Asynchronous path: it cleans up the previous task, then either calls back at once with
     * component bytes or creates an IP task whose result arrives in onResult. Both paths call the
     * callback, so it must not be null.
     */
    public void load(Priority priority, ImageLoadRecord loadRequest, LoadCallback callback) {
        checkPdicSupport();

        //clear old request
        cleanup();

        // onResult reads these fields later, so they always belong to the most recent load call.
        startTime = Clock.now();
        this.callback = callback;
        this.loadRequest = loadRequest;

        byte[] bytes = ComponentResourceManager.getInstance().getComponentBytes(loadRequest, startTime);
        if (bytes != null && bytes.length > 0) {
            if (loadRequest != null) {
                loadRequest.loadData += loadRequest.fComponent;
                LoadSteps.appendCostTime(loadRequest, ", loadData:", loadRequest.loadData);
            }
            callback.onDataReady(ContentLengthInputStream.obtain(new ByteArrayInputStream(bytes), bytes.length), null);
            return;
        }
        CdnRequestOptions cdnRequestOptions = new CdnRequestOptions();
        if (loadRequest != null) {
            Exception loadException = loadRequest.decodeException;
            // After a decode failure whose text mentions bitmapFactoryDecodeFailed, both format
            // segments are dropped, so "/img/format/webp/q/80" becomes "/img/q/80".
            if (loadException != null && loadException.toString().contains("bitmapFactoryDecodeFailed")) {
                currentUrl = currentUrl.replace("/format/webp", "").replace("/format/pdic/decver/4", "");
            }
            cdnRequestOptions.loadId = loadRequest.loadId;
            cdnRequestOptions.tag = loadRequest;
            if (loadRequest.fromPrefetch) {
                cdnRequestOptions.retryCount = 1;
            }
            if (loadRequest.headers != null && SafeCollections.size(loadRequest.headers) > 0) {
                cdnRequestOptions.addCommonHeaders(loadRequest.headers);
            }
        }
        cdnRequestOptions.asyncTimeout = GlideOptimizeParams.getInstance().getAsyncTimeoutValue();
        cdnRequestOptions.parallelRequestCount = GlideOptimizeParams.getInstance().getParallelRequestCount();
        // Unlike loadStream, this creates an IP task, and its result comes back to onResult
        // through the callback registered next.
        cdnRequest = cdnClient.createIpTask(currentUrl, cdnRequestOptions);
        cdnRequest.setCallback(this);
    }

    /**
     * Records monitor data and the time since load started. It then passes a stream for non-empty
     * bytes, or null with the error, which may itself be null.
     */
    @Override
    public void onResult(byte[] result, Exception error) {
        MonitorInfoCopier.copyMonitorInfo(cdnRequest.getMonitor(), loadRequest);
        if (loadRequest != null) {
            loadRequest.loadData += Clock.elapsedSince(startTime);
            LoadSteps.appendCostTime(loadRequest, ", loadData:", loadRequest.loadData);
        }
        if (result != null && result.length != 0) {
            callback.onDataReady(ContentLengthInputStream.obtain(new ByteArrayInputStream(result), result.length), null);
        } else {
            callback.onDataReady(null, error);
        }
    }

    /**
     * Retries after a pdic error: ".../format/pdic/decver/4" becomes ".../format/webp". If no such
     * segment exists, the imageMogr2 query is cut instead, so "a.jpg?imageMogr2/thumb" becomes
     * "a.jpg". An empty oldUrl ends with onDataReady(null, null).
     */
    public void reload(Priority priority, ImageLoadRecord record, String oldUrl, LoadCallback callback) {
        cleanup();
        if (TextUtils.isEmpty(oldUrl)) {
            Logger2.warn("Image.StreamFetcher", "reloadData oldUrl empty, url:%s", record != null ? record.rewriteUrl : "empty");
            callback.onDataReady(null, null);
            return;
        }
        long loadId = -1;
        if (record != null) {
            loadId = record.loadId;
        }
        String newUrl = toWebpUrl(oldUrl);
        if (SafeCollections.safeEquals(oldUrl, newUrl)) {
            newUrl = stripImageMogr(newUrl);
        }
        Logger2.info("Image.StreamFetcher", "reloadData for pdic error, loadId:" + loadId + ", oldUrl:" + oldUrl + ", newRequestUrl:" + newUrl);
        currentUrl = newUrl;
        load(priority, record, callback);
    }

    /**
     * Synchronous counterpart of reload: it returns null for an empty oldUrl and otherwise runs
     * loadStream with the rewritten currentUrl.
     */
    public InputStream reloadStream(Priority priority, ImageLoadRecord record, String oldUrl) throws Exception {
        cleanup();
        if (TextUtils.isEmpty(oldUrl)) {
            Logger2.warn("Image.StreamFetcher", "reloadData oldUrl empty, url:%s", record != null ? record.rewriteUrl : "empty");
            return null;
        }
        long loadId = -1;
        if (record != null) {
            loadId = record.loadId;
        }
        currentUrl = toWebpUrl(oldUrl);
        if (oldUrl.equals(currentUrl)) {
            currentUrl = stripImageMogr(currentUrl);
        }
        Logger2.info("Image.StreamFetcher", "reloadData for pdic error, loadId:" + loadId + ", oldUrl:" + oldUrl + ", newRequestUrl:" + currentUrl);
        return loadStream(priority, record);
    }

    /**
     * Returns the URL unchanged when it has no pdic segment, and the reload methods use that
     * equality to choose the imageMogr2 cut.
     */
    private String toWebpUrl(String oldUrl) {
        String newUrl;
        if (oldUrl.contains("/format/pdic/decver/4")) {
            newUrl = oldUrl.replace("/format/pdic/decver/4", "/format/webp");
        } else {
            newUrl = oldUrl;
        }
        return newUrl;
    }

    /**
     * Cuts everything from "?imageMogr2" on; a URL without it is returned as is.
     */
    private String stripImageMogr(String oldUrl) {
        if (oldUrl.contains("?imageMogr2")) {
            oldUrl = SafeIndexUtils.safeSubstringRange(oldUrl, 0, oldUrl.indexOf("?imageMogr2"));
        }
        return oldUrl;
    }

    // pdic 库不可用时改用 webp 格式请求
    private void checkPdicSupport() {
        // Only when the startup flag is on; the library is initialised here, at request time,
        // before its load state is checked.
        if (GlideAbConfig.getInstance().isFixStartupAnr()) {
            PdicInitializer.init();
            if (!PdicInitializer.isLibraryLoaded()) {
                currentUrl = toWebpUrl(currentUrl);
            }
        }
    }

    @Override
    public void cleanup() {
        // Acts only on the task held in cdnRequest, and does nothing before any request exists.
        if (cdnRequest != null) {
            cdnRequest.cleanup();
        }
    }

    @Override
    public String getId() {
        // The id follows currentUrl, so it changes after any rewrite.
        return currentUrl;
    }

    @Override
    public void cancel() {
        if (cdnRequest != null) {
            // Does nothing if no task has been created yet.
            cdnRequest.cancel2();
        }
    }

}
