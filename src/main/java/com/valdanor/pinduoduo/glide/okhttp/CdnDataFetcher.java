/*
 * Downloads image bytes from a CDN through OkHttp, either blocking in fetchByteArrayData or
 * asynchronously in prepare, where results go to a FetchCallback. Both paths rewrite the URL
 * through GlideConfigManager and build the request with the same three helpers: business tags,
 * headers, and writing requestTag into the caller's record. Each request runs on a client derived
 * from the shared OkHttpProvider client with its own CdnEventListener, and that listener's metrics
 * are handed back to the options or the fetch state. The latest call and response body are kept in
 * fields for cancel and cleanup, and each new fetch replaces them, so a fetcher tracks only its
 * most recent request.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.valdanor.basiccomponent.cdn.FetchCallback;
import com.valdanor.basiccomponent.cdn.FetchTask;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnEventListener;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.glide.business.ImageBusiness;
import com.valdanor.pinduoduo.glide.config.GlideConfigManager;
import com.valdanor.pinduoduo.http.exception.HttpStatusException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CdnDataFetcher implements CdnFetcher {

    /**
     * Set by each fetch before its call runs, so cancel() reaches only the most recent call.
     */
    private Call currentCall;
    /**
     * Body of the latest response; the next fetch closes it first, and cleanup() closes it when
     * the caller is done.
     */
    private ResponseBody responseBody;
    private final String requestTag;

    // 保护 responseBody.close 方法安全
    private boolean bodyOpen = false;

    /**
     * Counts requests started by fetchByteArrayData; it is only logged when an earlier body is
     * closed, which ties that close to a fetch number.
     */
    private int fetchedCount = 0;

    /**
     * requestTag is later written into every ImageLoadRecord that passes through applyRequestTag.
     */
    public CdnDataFetcher(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * The ImageBusiness headers are applied after User-Agent, then the options' common headers.
     * Because header() replaces an existing value, the later source wins: a common header named
     * User-Agent overrides the signature. Entries with a null key or value are skipped.
     */
    private void addHeaders(Request.Builder builder, CdnRequestOptions options) {
        builder.header("User-Agent", ImageBusiness.getSignature());
        Map<String, String> requestHeaders = ImageBusiness.getRequestHeaders();
        if (requestHeaders != null && SafeCollections.size(requestHeaders) > 0) {
            for (Map.Entry<String,String> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && value != null) {
                    builder.header(key, value);
                }
            }
        }
        // Null options still get User-Agent and the global headers; only the per-request headers
        // are skipped.
        if (options == null) {
            return;
        }
        if (options.getCommonHeaders() != null && SafeCollections.size(options.getCommonHeaders()) > 0) {
            for (Map.Entry<String, String> entry : options.getCommonHeaders().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && value != null) {
                    builder.header(key, value);
                }
            }
        }
    }

    /**
     * Acts only when options.tag is a ImageLoadRecord. The record is always attached under ImageLoadRecord.class. The
     * "netlog_businessinfo" map is attached only when c() is non-null.
     */
    private void addBusinessInfo(Request.Builder builder, CdnRequestOptions options) {
        if (options == null || !(options.tag instanceof ImageLoadRecord)) {
            return;
        }
        ImageLoadRecord record = (ImageLoadRecord) options.tag;
        String businessTag = record.getTag();
        if (businessTag != null) {
            Map<String, String> tagData = new HashMap<>();
            SafeCollections.put(tagData, "netlog_businessinfo", businessTag);
            builder.tag(Map.class, tagData);
        }
        builder.tag(ImageLoadRecord.class, record);
    }

    private void applyRequestTag(CdnRequestOptions options) {
        if (options == null) {
            return;
        }
        // Changes the caller's record by writing this fetcher's requestTag into netLR.
        if (options.tag instanceof ImageLoadRecord) {
            ((ImageLoadRecord) options.tag).netLR = requestTag;
        }
    }

    @Override
    public byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception {
        // rewriteUrl returns a pair, and only its first element, the rewritten URL, is used.
        url = GlideConfigManager.getInstance().rewriteUrl(url, options).first;

        // Releases the body left by this instance's previous fetch. bodyOpen is cleared first, so
        // this path does not close the same body twice.
        if (responseBody != null && bodyOpen) {
            bodyOpen = false;
            responseBody.close();
            Logger2.info("Image.CdnDataFetcher", "body close, corresponding fetchedCount:" + fetchedCount);
        }
        Request.Builder builder = new Request.Builder().url(url);

        addBusinessInfo(builder, options);
        addHeaders(builder, options);
        applyRequestTag(options);
        Request request = builder.build();

        // A fresh listener per request, installed on a client derived from the shared one, so its
        // metrics cover only this call.
        CdnEventListener eventListener = new CdnEventListener();
        Call mCall = OkHttpProvider.getInstance().getClient().newBuilder().eventListener(eventListener).build()
                .newCall(request);
        currentCall = mCall;
        byte[] bytes = null;
        fetchedCount++;
        Response response = null;
        // Stays 0 if execute returns null, so the status check below does not throw.
        int responseCode = 0;
        try {
            response = mCall.execute();
            if (response != null) {
                responseBody = response.body();
                bodyOpen = true;
                responseCode = response.code();
            }
            // Reads the whole body into memory. The body stays referenced in responseBody for a
            // later close.
            bytes = responseBody != null ? responseBody.bytes() : null;
        } finally {
            // This runs in finally, so metrics reach the options even when execute or the read
            // throws.
            if (options != null) {
                CdnRequestMetrics cdnRequestMetrics = eventListener.getMetrics();
                options.setMonitor(cdnRequestMetrics);
                options.addMonitor(cdnRequestMetrics);
            }
        }
        // The status is checked only after the body was read, so an error page is still
        // downloaded. For example, a 404 throws HttpStatusException with the response message
        // instead of returning the bytes.
        if (responseCode >= 400) {
            throw new HttpStatusException(responseCode, response.message());
        }
        return bytes;
    }

    @Override
    public void prepare(String url, FetchTask.FetchState state, FetchCallback callback) {
        // Same rewrite as the blocking path, using the fetch state's params as the options.
        url = GlideConfigManager.getInstance().rewriteUrl(url, state.getParams()).first;

        // Closes any earlier body and drops the reference, so the callback starts from a null
        // body.
        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
        }
        Request.Builder builder = new Request.Builder().url(url);
        CdnRequestOptions options = state.getParams();

        addBusinessInfo(builder, options);
        addHeaders(builder, options);
        applyRequestTag(options);
        Request request = builder.build();
        CdnEventListener eventListener = new CdnEventListener();
        Call mCall = OkHttpProvider.getInstance().getClient().newBuilder().eventListener(eventListener).build()
                .newCall(request);
        currentCall = mCall;

        // The callbacks run on OkHttp's dispatcher thread, not the caller's. Each one stores the
        // metrics on state before it invokes callback.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                state.setMonitor(eventListener.getMetrics());
                callback.onResult(
                        null,
                        e
                );
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] bytes = null;
                Exception resException = null;    //同时兼容异常处理
                int responseCode = 0;
                try {
                    if (response != null) {
                        responseBody = response.body();
                        bodyOpen = true;
                        responseCode = response.code();
                    }
                    bytes = responseBody != null ? responseBody.bytes() : null;
                } catch (Exception e) {
                    resException = e;
                }
                // An HTTP error replaces any read exception, so a 500 reports HttpStatusException;
                // the bytes are still passed along if the read succeeded.
                if (responseCode >= 400) {
                    resException = new HttpStatusException(responseCode, response.message());
                }
                state.setMonitor(eventListener.getMetrics());
                callback.onResult(
                        bytes,
                        resException
                );
            }
        });
    }

    /**
     * Closes the latest body without checking bodyOpen or clearing the field.
     */
    @Override
    public void cleanup() {
        if (responseBody != null) {
            responseBody.close();
        }
    }

    /**
     * Cancels only the most recent call. A blocking execute then throws, and an enqueued call
     * reaches onFailure.
     */
    @Override
    public void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    @Override
    public Response fetchResponse(String url, CdnRequestOptions options) {
        return null;
    }
}
