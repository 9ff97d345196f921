/*
 * Builds and runs HTTP requests over okhttp with per-request Options and a RequestDetail tag that
 * collects trace ids and timings. A Builder fills an okhttp Request.Builder and an Options object,
 * and build() hands both to the constructor. The constructor assigns a trace id and picks the
 * underlying Call: a fast-web call for WEB requests marked fastWeb, else an API call, else a
 * default call. execute runs the call on the caller's thread or, with a positive requestTimeout,
 * on a worker thread with a bounded wait. enqueue hands it to the shared QuickClient with a
 * callback.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.internal.SimpleCallFactory;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.net_base.hera.util.ErrorUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_interface.NetInterface;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class QuickCall {

    private static final String LOG_TAG = "QuickCall";

    private static final long CONNECT_TIMEOUT_SECONDS = 15;
    private static final long READ_TIMEOUT_SECONDS = 15;
    private static final long WRITE_TIMEOUT_SECONDS = 15;

    public static final String EXTENSION_KEY_MODULE_TYPE = "extension_module_type";
    public static final String EXTENSION_KEY_WEB_MULTI_ACTIVE_STATUS = "extension_web_multi_active_status";
    public static final String EXTENSION_KEY_AUTO_ADD_COMMON_HEADER = "extension_auto_add_common_header";
    public static final String EXTENSION_KEY_NEED_AFFILIATED_MONITOR = "extension_need_affiliated_monitor";
    public static final String EXTENSION_KEY_FAST_WEB_STATUS = "extension_fast_web_status";

    public static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=utf-8");
    public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Shared no-op callback: the default for every new Builder and the callback installed by
     * enqueue() without arguments.
     */
    private static final Callback<Void> EMPTY_CALLBACK = new Callback<Void>() {
        @Override
        public void onResponse(Response<Void> response) {
            // Ignore.
        }

        @Override
        public void onFailure(IOException e) {
            // Ignore.
        }
    };

    private static final Gson GSON = new Gson();

    /**
     * One QuickClient, built on the shared Gson, runs the calls of every instance.
     */
    private static final QuickClient callExecutor = new QuickClient(GSON);

    /**
     * Passed to enqueueWithTimeout by both enqueue methods; MainThreadCallback keeps a separate
     * handler of its own.
     */
    private static final PddHandler MAIN_HANDLER = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);

    private final Request request;
    private final boolean main;
    private final boolean fastWeb;
    private final long requestTimeout;
    /**
     * Set true by the execute methods and false by the enqueue methods; stays false until either
     * runs.
     */
    private boolean syncRequest = false;
    /**
     * Atomic so a value set on one thread is visible to readers on others.
     */
    private AtomicBoolean hasTimeout = new AtomicBoolean(false);

    private final Call call;
    private final Options options;

    /**
     * Starts as the Builder's callback and is replaced by whichever enqueue method runs.
     */
    private Callback callback;

    QuickCall(Builder builder) {
        // The built request carries the RequestDetail instance the Builder tagged, so two builds
        // from one Builder share it and the second keeps the first trace id.
        request = builder.builder.build();
        main = builder.main;
        fastWeb = builder.fastWeb;
        requestTimeout = builder.requestTimeout;
        options = builder.options.copy();
        callback = builder.quickCallback;

        Call localCall = null;

        RequestDetail requestDetailModel = request != null ? request.tag(RequestDetail.class): null;
        //traceId赋值
        if (TextUtils.isEmpty(requestDetailModel != null ? requestDetailModel.traceId : "")) {
            String traceId = "qctrue" + StringUtil.get32UUID();
            // Caps the id at 32 characters: for example, a 32-character id after the 6-character
            // prefix gives 38, cut back to the prefix plus the id's first 26.
            if(traceId.length() > 32){
                traceId =traceId.substring(0,32);
            }
            if(requestDetailModel != null){
                requestDetailModel.traceId = traceId;
                // Marks the id as made here; MainThreadCallback then also fills
                // quickCallCallbackStartTime.
                requestDetailModel.traceIdGenerated = true;
            }
            Logger2.info(LOG_TAG, "TraceId:%s url:%s", traceId, request.url());
        }
        //cmd赋值
        if(requestDetailModel != null){
            requestDetailModel.needApiMonitor = isNeedApiMonitor();
            requestDetailModel.requestTimeout = requestTimeout;
        }

        // Needs both the WEB module extension and the fastWeb flag; ofWeb sets only the first, so
        // fastWeb(true) must also be called.
        if (TextUtils.equals(options.getExtension(EXTENSION_KEY_MODULE_TYPE), ModuleType.WEB.toString()) && fastWeb) {
            // The fast-web call gets a rebuilt request carrying a fresh FastWebTimingModel tag, so
            // call.request() then differs from the request field, which lacks that tag.
            localCall = QuickCallBizLogic.getInstance().getWebfastCall(request.newBuilder().tag(FastWebTimingModel.class,new FastWebTimingModel()).build(), options);
            if(localCall == null){
                Logger2.error(LOG_TAG,  "webfastCall is null! use default");
            }
        }

        // Fallback order is fast-web, then API call, then the default factory; each later step
        // runs only if the earlier ones gave null.
        if (localCall == null) {
            localCall = QuickCallBizLogic.getInstance().getApiCall(request, options);
        }

        if (localCall == null) {
            Logger2.warn(LOG_TAG, "use DefaultCall");
            localCall = SimpleCallFactory.getsInstance().newCall(request, options);
        }
        call = localCall;
    }

    /**
     * WEB请求使用
     *
     * @param url URL of the resource to request.
     * @return The builder object to be used to adjust the request.
     */
    public static Builder ofWeb(String url) {
        // WEB module with multi-active off; fastWeb stays false unless set.
        return new Builder().moduleType(ModuleType.WEB).enableWebMultiActive(false).url(url);
    }

    /**
     * 非SDK请求使用
     *
     * @param url URL of the resource to request.
     * @return The builder object to be used to adjust the request.
     */
    public static Builder ofBusiness(String url) {
        // Business defaults: not for SDK, API monitor on, and policy 1 | 2, which is 3.
        return new Builder().url(url).forSdk(false).needCmd(true).policy(1 | 2);
    }

    /**
     * SDK请求使用
     *
     * @param url URL of the resource to request.
     * @return The builder object to be used to adjust the request.
     */
    public static Builder ofSDK(String url) {
        // Keeps the Builder defaults: for SDK, policy 1, API monitor off.
        return new Builder().url(url);
    }

    public String url() {
        if (request != null && request.url() != null) {
            return request.url().toString();
        }
        // Empty string when there is no request or URL; enqueue passes this value to
        // UrlUtils2.getPath.
        return "";
    }

    public Callback callback() {
        return callback;
    }

    public boolean isSyncRequest() {
        return syncRequest;
    }

    public boolean getHasTimeout() {
        return hasTimeout.get();
    }

    /**
     * Called by executeSync after every bounded wait, with false when the worker finished in time.
     */
    public void setHasTimeout(boolean hasTimeout) {
        this.hasTimeout.set(hasTimeout);
        Logger2.info(LOG_TAG, "setHasTimeout:%s", hasTimeout);
    }

    /**
     * The new Builder shares this call's Options object, so option and extension changes made
     * through it also change this call's options.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Empty when there is no RequestDetail; otherwise the id the constructor made sure was set.
     */
    private String getTraceId() {
        String traceId = "";
        if (request != null) {
            RequestDetail requestDetailModel = request.tag(RequestDetail.class);
            if (requestDetailModel != null) {
                traceId = requestDetailModel.traceId;
            }
        }
        return traceId;
    }

    /**
     * Values outside ASCII are kept. An entry okhttp refuses, such as one with a null value, is
     * skipped and logged with the URL.
     */
    private static Headers toHeaders(String url, Map<String, String> headers) {
        // A fresh Headers.Builder, so the result holds only the map's entries; a null map yields
        // no headers at all.
        Headers.Builder builder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                try {
                    builder.addUnsafeNonAscii(entry.getKey(), entry.getValue());
                } catch (RuntimeException e) {
                    Logger2.warn(LOG_TAG, "skip header:%s url:%s e:%s", entry.getKey(), url, e.getMessage());
                }
            }
        }
        return builder.build();
    }

    private RequestDetail getRequestDetailModel() {
        return request != null ?request.tag(RequestDetail.class) :null;
    }
    private boolean isNeedApiMonitor() {
        return options != null && options.isNeedApiMonitor();
    }

    /**
     * Reports a media type and length to code that inspects them, while any attempt to read the
     * content through source() throws UnsupportedOperationException.
     */
    public static class NoContentResponseBody extends ResponseBody {
        private final MediaType mediaType;
        private final long length;

        public NoContentResponseBody(MediaType mediaType, long length) {
            this.mediaType = mediaType;
            this.length = length;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public BufferedSource source() {
            throw new UnsupportedOperationException("Opening a transformed body is forbidden.");
        }
    }

    public interface Callback<T> {
        /**
         * Called if the request could not be executed due to cancellation, a connectivity problem or
         * timeout. Because networks can fail during an exchange, it is possible that the remote server
         * accepted the request before the failure.
         */
        void onFailure(IOException e);

        /**
         * Called when the HTTP response was successfully returned by the remote server.
         */
        void onResponse(Response<T> response);
    }

    /**
     * Runs the call and records its outcome in the RequestDetail. A requestTimeout of zero or less
     * runs it on the caller's thread with no wait limit, and this method records nothing on that
     * path. A positive value runs it on the Dispatcher executor and waits at most that many
     * milliseconds; for example, 3000 waits up to three seconds.
     */
    private <T> Response<T> executeSync(final Type type) throws IOException {
        final CountDownLatch latch = new CountDownLatch(1);
        String traceId = getTraceId();
        final RequestDetail requestDetailModel = getRequestDetailModel();
        if (requestTimeout <= 0) {
            return callExecutor.execute(call, type, this,requestDetailModel);
        }
        // One-element arrays let the worker hand back its result or error, since the anonymous
        // Runnable can only capture final locals.
        final Response[] results = {null};
        final IOException[] errors = {null};
        Dispatcher.getInstance().executorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    results[0] = callExecutor.execute(call, type, QuickCall.this,requestDetailModel);
                    long end = System.currentTimeMillis();
                    Logger2.info(LOG_TAG, "url:%s cost:%d", request.url() != null ? request.url().toString() : "", end - start);
                    // Unchecked exceptions are wrapped in an IOException below, so the latch is
                    // always counted down and the error reaches the caller.
                    latch.countDown();
                } catch (IOException e) {
                    errors[0] = e;
                    latch.countDown();
                } catch (RuntimeException e) {
                    errors[0] = new IOException(e);
                    latch.countDown();
                }
            }
        });

        Response<T> response = null;
        // Never changed, so a missing response is recorded with code 0.
        int maxRetryCount = 0;
        try {
            // await returns false when the time runs out before the worker counts down.
            boolean isTimeout = !latch.await(requestTimeout, TimeUnit.MILLISECONDS);
            setHasTimeout(isTimeout);
            // After a timeout the worker keeps running; whatever it has stored by now is used, and
            // with nothing stored the response is null.
            response = results[0];
            // A stored error wins over any response and is rethrown after recording code -1 and
            // the finish.
            if (errors[0] != null) {
                QuickClient.recordResponse(requestDetailModel, -1, ErrorUtils.toErrorMessage(errors[0]), null);
                QuickClient.recordFinish(requestDetailModel);
                throw (errors[0]);
            }
        } catch (InterruptedException e) {
            // An interrupt restores the flag, is recorded as code -1, and is rethrown as an
            // InterruptedIOException.
            Logger2.error(LOG_TAG, "e:" + e.getMessage());
            Thread.currentThread().interrupt();
            InterruptedIOException interrupted = new InterruptedIOException(e.getMessage());
            QuickClient.recordResponse(requestDetailModel, -1, ErrorUtils.toErrorMessage(interrupted), null);
            QuickClient.recordFinish(requestDetailModel);
            throw interrupted;
        }
        // Example: a 200 response records 200, while a null response left by a timeout records 0.
        QuickClient.recordResponse(requestDetailModel, response != null?response.code() : maxRetryCount, "", response);
        QuickClient.recordFinish(requestDetailModel);
        return response;
    }

    /**
     * Invokes the request immediately, and blocks until the response can be processed or is in error.
     */
    public <T> Response<T> execute(Class<T> clazz) throws IOException {
        // Report comes before reset; the other execute overload and both enqueue methods keep the
        // same order.
        NetInterface.report(1, buildMonitorTag());
        NetInterface.reset();
        syncRequest = true;

        // Fast-web calls skip executeSync, so requestTimeout and the hasTimeout flag are not
        // applied to them.
        if (TextUtils.equals(options.getExtension(EXTENSION_KEY_MODULE_TYPE), ModuleType.WEB.toString()) && fastWeb) {
            return callExecutor.executeWithReport(call, $Gson$Types.canonicalize(clazz));
        }

        // canonicalize turns the class into the Type form that executeSync and QuickClient take.
        return executeSync($Gson$Types.canonicalize(clazz));
    }

    /**
     * Invokes the request immediately, and blocks until the response can be processed or is in error.
     * Ignore the response body.
     */
    public Response<Void> execute() throws IOException {
        NetInterface.report(1, buildMonitorTag());
        NetInterface.reset();
        syncRequest = true;
        // execute(Class) repeats the report, reset and flag steps, so each happens twice on this
        // path.
        return execute(Void.class);
    }

    /**
     * Schedules the request to be executed at some point in the future.  Response will be return by callback thread.
     */
    public <T> void enqueue(Callback<T> callback) {
        // The report happens even when the callback is null, and reset still runs before the
        // exception.
        NetInterface.report(1, buildMonitorTag());
        if (callback == null) {
            NetInterface.reset();
            throw new NullPointerException("callback == null");
        }

        this.syncRequest = false;
        this.callback = callback;

        NetInterface.reset();
        if (TextUtils.equals(options.getExtension(EXTENSION_KEY_MODULE_TYPE), ModuleType.WEB.toString()) && fastWeb) {
            // Backup recording needs the lite AB flag, a URL path ending in .html, no request
            // timeout, a trace id, and a timing model that is not itself a backup; for example,
            // /page/index.html qualifies but /page/index does not.
            if (QuickCallBizLogic.getInstance().getLiteAb("ab_enable_backup_retry_request_62200", false)) {
                String tempUrl = UrlUtils2.getPath(url());
                if (tempUrl.endsWith(".html")) {
                    String traceId = getTraceId();
                    FastWebTimingModel fastWebTimingModel = FastWebRequestMonitor.getFastWebDetailModel(call);
                    if (requestTimeout <= 0 && !TextUtils.isEmpty(traceId) && fastWebTimingModel != null && !fastWebTimingModel.isBackup) {
                        // Stores a builder that can recreate this request, keyed by the trace id
                        // and the model's backupKey.
                        FastWebQuickcallManager.recordBackUpQuickcall(traceId, fastWebTimingModel.backupKey, newBuilder());
                    }
                }
            }
            // Fast-web calls ignore requestTimeout and the request detail; only the main-thread
            // flag and the callback are passed.
            callExecutor.enqueueWithReport(call, main, callback);
        } else {
            // The shared MAIN_HANDLER, requestTimeout and request detail all go to QuickClient
            // along with the call.
            callExecutor.enqueueWithTimeout(call, this, main, callback, MAIN_HANDLER, requestTimeout, getRequestDetailModel());
        }
    }

    /**
     * Fire-and-forget: results go to the no-op callback, and unlike enqueue(Callback), main-thread
     * delivery is off and no backup builder is recorded.
     */
    public void enqueue() {
        NetInterface.report(1, buildMonitorTag());
        this.syncRequest = false;

        callback = EMPTY_CALLBACK;

        NetInterface.reset();
        if (TextUtils.equals(options.getExtension(EXTENSION_KEY_MODULE_TYPE), ModuleType.WEB.toString()) && fastWeb) {
            FastWebTimingModel fastWebTimingModel = FastWebRequestMonitor.getFastWebDetailModel(call);
            if (fastWebTimingModel != null) {
                // Stamped with elapsedRealtime, a monotonic clock unaffected by wall-clock
                // changes.
                fastWebTimingModel.enqueueTime = SystemClock.elapsedRealtime();
            }
            callExecutor.enqueueWithReport(call, false, EMPTY_CALLBACK);
        } else {
            callExecutor.enqueueWithTimeout(call, this, false, EMPTY_CALLBACK, MAIN_HANDLER, requestTimeout, getRequestDetailModel());
        }
    }

    /**
     * Example: path /a/b and trace id t1 give "/a/b | t1"; without a RequestDetail the tag ends in
     * " | ".
     */
    private String buildMonitorTag() {
        String tag = request != null && request.url() != null ? request.url().encodedPath() : "";
        tag += " | " + getTraceId();
        return tag;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public boolean download(File file) {
        Sink output = null;
        okhttp3.Response response = null;
        boolean isFailed = true;
        try {
            // Opening the sink before running the call creates or truncates the file even when the
            // request then fails.
            output = Okio.sink(file);
            response = call.execute();
            // Non-2xx statuses become an IOException so they return false like network errors.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response: " + response.toString());
            }
            response.body().source().readAll(output);
            isFailed = false;
            // Closed here so that a failed close also yields false; the finally block then skips
            // it because isFailed is already false.
            output.close();
            return true;
        } catch (IOException e) {
            // The exception itself is discarded; callers see only false.
            return false;
        } finally {
            IoUtils.closeQuietly(response);
            if (isFailed) {
                IoUtils.closeQuietly(output);
            }
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void download(final File file, final DownloadCallback callback) {
        // Checked before enqueueing so a missing argument fails at once on the caller's thread.
        if (callback == null || file == null) throw new NullPointerException();
        // Goes straight to the okhttp call, bypassing QuickClient, NetInterface reporting and
        // requestTimeout.
        call.enqueue(new FileDownloadCallback(this, callback, file));
    }

    /**
     * @deprecated
     */
    @Deprecated
    public byte[] toByteArray() throws IOException {
        // The status is not checked, so an error response's body bytes are returned too; bytes()
        // reads the whole body and closes it.
        okhttp3.Response response = call.execute();
        if (response.body() != null) {
            return response.body().bytes();
        }
        // Null only when the response has no body.
        return null;
    }

    /**
     * Whether this call has been executed.
     *
     * @return <code>true</code> if executed, else <code>false</code>
     */
    public boolean isExecuted() {
        return call.isExecuted();
    }

    /**
     * Cancels the request, if possible.
     */
    public void cancel() {
        call.cancel();
    }

    public boolean isCanceled() {
        return call.isCanceled();
    }

    /**
     * For fast-web calls this is the rebuilt request with the FastWebTimingModel tag, not the
     * request field.
     */
    public Request rawRequest() {
        return call.request();
    }

    /**
     * Get max retry num for this request.
     *
     * @return retry count
     */
    public int retryCnt() {
        return options.getRetryCnt();
    }

    /**
     * Get gzip flag for this request.
     *
     * @return gzip flag
     */
    public boolean gzip() {
        return options.isGzip();
    }

    /**
     * Get extra shard info for this request.
     *
     * @return shard info
     */
    public Pair<String, String> getCustomShardInfo() {
        return options.getCustomShardInfo();
    }

    /**
     * Identify this request is for sdk.
     *
     * @return flag
     */
    public boolean isForSdk() {
        return options.isForSdk();
    }

    /**
     * Get the tag attached to this request.
     *
     * @return tag
     */
    public Object tag() {
        return request == null ? null : request.tag();
    }

    public boolean callbackOnMain() {
        return main;
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onFailure(IOException e);

        void onProgressChanged(long bytesWritten, long totalLength);
    }

    public static class Builder {
        /**
         * EMPTY_CALLBACK for a fresh Builder, or the source call's callback when copied from a
         * QuickCall.
         */
        final Callback quickCallback;
        final Request.Builder builder;
        boolean main = true;
        boolean fastWeb=false;
        /**
         * Milliseconds; zero keeps executeSync on the caller's thread.
         */
        long requestTimeout = 0;
        /**
         * Kept only so headers() can log the URL of a skipped entry.
         */
        String url;

        private final Options options;

        public Builder() {
            options = new Options();
            options.setForSdk(true);
            options.setPolicy(1);
            options.setNeedApiMonitor(false);
            quickCallback = EMPTY_CALLBACK;
            // The same Options object is tagged on the request, so later setter calls on this
            // Builder show through the tag too.
            builder = new Request.Builder()
                    .tag(RequestDetail.class, new RequestDetail())
                    .tag(Options.class, options)
                    .tag(ConnectProfile.class, new ConnectProfile());
        }

        Builder(QuickCall quickCall) {
            // Starts from the built request, so its tags carry over, including the same
            // RequestDetail whose trace id the next build keeps.
            builder = quickCall.request.newBuilder();
            main = quickCall.main;
            fastWeb=quickCall.fastWeb;
            options = quickCall.options;
            requestTimeout = quickCall.requestTimeout;
            quickCallback = quickCall.callback;
        }

        /**
         * 单个增加options
         */
        public Builder addExtension(String key, String value) {
            options.addExtension(key, value);
            return this;
        }

        /**
         * 批量增加options
         *
         */
        public Builder addAllExtensions(Map<String, String> subExtensionMap) {
            options.addAllExtensions(subExtensionMap);
            return this;
        }

        /**
         * 如果用户已经自己创建了RequestDetail，可以通过这个方法替换掉builder里已创建的requestDetailModel
         */
        public Builder setRequestDetailModel(RequestDetail requestDetail) {
            // Replaces the tag; the constructor fills in a trace id only if this detail has none.
            builder.tag(RequestDetail.class, requestDetail);
            return this;
        }

        /**
         * Set the URL for this request.
         */
        public Builder url(String url) {
            // okhttp rejects a malformed string URL with IllegalArgumentException before the field
            // is set.
            builder.url(url);
            this.url = url;
            return this;
        }

        /**
         * Set fastweb request. Only takes effect for WEB type requests.
         */
        public Builder fastWeb(boolean fastWeb) {
            // Both the extension and the field are kept; QuickCall reads the field together with
            // the module type.
            options.addExtension(EXTENSION_KEY_FAST_WEB_STATUS, fastWeb ? FastWebStatus.FAST_WEB_TRUE.getStatus() : FastWebStatus.FAST_WEB_FALSE.getStatus());
            this.fastWeb=fastWeb;
            return this;
        }

        /**
         * Set the URL for this request.
         */
        public Builder url(HttpUrl url) {
            builder.url(url);
            this.url = url.toString();
            return this;
        }

        /**
         * Sets the priority for this call.
         */
        public Builder priority(int priority) {
            // Stock okhttp has no request priority, so the value has no effect.
            return this;
        }

        /**
         * Sets the header named {@code header} with {@code value}.
         * If this request already has any headers with that name, they are all replaced.
         */
        public Builder header(String header, String value) {
            builder.header(header, value);
            return this;
        }

        /**
         * Adds a header with {@code header} and {@code value}.
         * Prefer this method for multiply-valued headers like "Cookie".
         */
        public Builder addHeader(String header, String value) {
            builder.addHeader(header, value);
            return this;
        }

        /**
         * Removes all headers on this builder named {@code header}.
         */
        public Builder removeHeader(String header) {
            builder.removeHeader(header);
            return this;
        }

        /**
         * Removes all headers on this builder and adds {@code headers}.
         */
        public Builder headers(Map<String, String> headers) {
            // Uses the url field only for logging, so calling url() first gets the URL into skip
            // messages; otherwise null is logged.
            builder.headers(toHeaders(url, headers));
            return this;
        }

        /**
         * Sets this request to GET
         */
        public Builder get() {
            builder.get();
            return this;
        }

        /**
         * Sets this request to POST with a JSON content (e.g. raw string).
         */
        public Builder postJson(String json) {
            return post(RequestBody.create(JSON_TYPE, json));
        }

        /**
         * Sets this request to POST with a JSON content (e.g. map).
         */
        public Builder postJson(Map<String, String> map) {
            // The map goes through the shared Gson, so a null map becomes the text null.
            return post(RequestBody.create(JSON_TYPE, GSON.toJson(map)));
        }

        /**
         * Sets this request to POST with a Form content (e.g. raw string).
         */
        public Builder postForm(String formParam) {
            return post(RequestBody.create(FORM_TYPE, formParam));
        }

        /**
         * Sets this request to POST with a raw content
         */
        public Builder post(RequestBody body) {
            builder.post(body);
            return this;
        }

        /**
         * Sets this request to specify method POST/PUT/DELETEs
         */
        public Builder method(String method, RequestBody body) {
            builder.method(method, body);
            return this;
        }

        /**
         * Set retry count for this request.
         */
        public Builder retryCnt(int retryCnt) {
            options.setRetryCnt(retryCnt);
            return this;
        }

        /**
         * Use gzip compression or not for this request. It might not happen always.
         */
        public Builder gzip(boolean gzip) {
            options.setGzip(gzip);
            return this;
        }

        /**
         * Add extra shard info for this request.
         */
        public Builder addCustomShardInfo(String key, String value) {
            // An empty key or value is ignored, leaving any earlier pair in place; a valid pair
            // goes to setCustomShardInfo.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                return this;
            }
            Pair<String, String> pair = new Pair<>(key, value);
            options.setCustomShardInfo(pair);
            return this;
        }

        /**
         * Attaches tag to the this request.
         */
        public Builder tag(Object tag) {
            QuickCallBizLogic.getInstance().checkTagIllegalOrNot(tag);
            builder.tag(tag);
            return this;
        }

        public <T> Builder tag(Class<? super T> type, T tag) {
            QuickCallBizLogic.getInstance().checkTagIllegalOrNot(tag);
            builder.tag(type, tag);
            return this;
        }

        /**
         * Mark this request as for SDK or not
         */
        public Builder forSdk(boolean forSdk) {
            options.setForSdk(forSdk);
            return this;
        }

        /**
         * Same as {@link #needApiMonitor(boolean)}.
         *
         * @deprecated
         */
        @Deprecated
        public Builder needCmd(boolean needCmd) {
            return needApiMonitor(needCmd);
        }

        /**
         * Enable api monitor or not
         */
        public Builder needApiMonitor(boolean needCmd) {
            options.setNeedApiMonitor(needCmd);
            return this;
        }

        /**
         * Enable affiliated monitor or not
         */
        public Builder needAffiliatedMonitor(boolean needAffiliatedMonitor) {
            // Stored as the strings true or false, like autoAddCommonHeader.
            options.addExtension(EXTENSION_KEY_NEED_AFFILIATED_MONITOR, needAffiliatedMonitor ? "true" : "false");
            return this;
        }

        /**
         * Set request policy for this request
         */
        public Builder policy(int policy) {
            options.setPolicy(policy);
            return this;
        }

        public Builder callbackOnMain(boolean callbackOnMain) {
            // Passed to QuickClient by enqueue(Callback); enqueue() always uses false instead.
            this.main = callbackOnMain;
            return this;
        }

        public Builder standaloneCookie(boolean standaloneCookie) {
            options.setStandaloneCookie(standaloneCookie);
            return this;
        }

        /**
         * Set request timeout in milliseconds.
         */
        public Builder requestTimeout(long timeoutInMs) {
            // Zero or less makes executeSync wait without limit on the caller's thread, and lets
            // enqueue(Callback) record a backup for fast-web HTML pages; a positive value bounds
            // the wait in milliseconds.
            requestTimeout = timeoutInMs;
            return this;
        }

        /**
         * Add common header automatically or not
         */
        public Builder autoAddCommonHeader(boolean autoAddCommonHeader) {
            if (autoAddCommonHeader) {
                options.addExtension(EXTENSION_KEY_AUTO_ADD_COMMON_HEADER, "true");
            } else {
                options.addExtension(EXTENSION_KEY_AUTO_ADD_COMMON_HEADER, "false");
            }
            return this;
        }

        /**
         * Set module type of this request, such as Web and Network.
         */
        public Builder moduleType(ModuleType moduleType) {
            // String.valueOf turns null into "null", which never matches WEB.
            options.addExtension(EXTENSION_KEY_MODULE_TYPE, String.valueOf(moduleType));
            return this;
        }
        public Builder preResolveIps(HashMap<String, List<String>> preResolveIps){
              options.setPreResolveIps(preResolveIps);
              return this;
        }

        /**
         * Set web Multi ACtive status
         */
        public Builder enableWebMultiActive(boolean enableWebMultiActive) {
            if (enableWebMultiActive) {
                options.addExtension(EXTENSION_KEY_WEB_MULTI_ACTIVE_STATUS, WebMultiActiveStatus.WEB_MULTI_ACTIVE_TRUE.getStatus());
            } else {
                options.addExtension(EXTENSION_KEY_WEB_MULTI_ACTIVE_STATUS, WebMultiActiveStatus.WEB_MULTI_ACTIVE_FALSE.getStatus());
            }
            return this;
        }

        public QuickCall build() {
            // Each build runs the constructor again, picking a new underlying Call.
            return new QuickCall(this);
        }
    }

    /**
     * Its status strings are the values stored under EXTENSION_KEY_WEB_MULTI_ACTIVE_STATUS.
     */
    public enum WebMultiActiveStatus {

        WEB_MULTI_ACTIVE_TRUE("web_multi_active_true"),
        WEB_MULTI_ACTIVE_FALSE("web_multi_active_false");

        private String status;

        public String getStatus() {
            return status;
        }

        WebMultiActiveStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Its status strings are the values stored under EXTENSION_KEY_FAST_WEB_STATUS by
     * Builder.fastWeb.
     */
    public enum FastWebStatus {

        FAST_WEB_TRUE("fast_web_true"),
        FAST_WEB_FALSE("fast_web_false");

        private String status;

        public String getStatus() {
            return status;
        }

        FastWebStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Wraps a callback so it runs on the main thread. The posting time is stamped on the calling
     * thread, the other timings on the main thread, and recordFinish runs only after the delegate
     * returns.
     */
    static class MainThreadCallback<T> implements Callback<T> {
        private final Callback<T> delegate;
        private final RequestDetail requestDetailModel;
        /**
         * A handler separate from QuickCall's MAIN_HANDLER, shared by all instances of this class.
         */
        private static final PddHandler MAIN_HANDLER = ThreadPool.getInstance().newMainHandler(ThreadBiz.Network);

        MainThreadCallback(Callback<T> delegate, RequestDetail requestDetailModel) {
            this.delegate = delegate;
            this.requestDetailModel = requestDetailModel;
        }

        @Override
        public void onResponse(final Response<T> response) {
            // A null detail skips every timestamp but the post still happens.
            if(requestDetailModel != null){
                requestDetailModel.callbackPostTime = SystemClock.elapsedRealtime();
            }
            MAIN_HANDLER.post("Quickcall#MainCallback#onResponse", new NoLogRunnable() {
                @Override
                public void run() {
                    if(requestDetailModel != null){
                        requestDetailModel.mainCallbackStartTime = SystemClock.elapsedRealtime();
                        requestDetailModel.callbackStartTime = SystemClock.elapsedRealtime();
                        if (requestDetailModel.traceIdGenerated) {
                            requestDetailModel.quickCallCallbackStartTime = requestDetailModel.callbackStartTime;
                        }
                        requestDetailModel.callbackInvokeTime = SystemClock.elapsedRealtime();
                        requestDetailModel.callbackOnMain = true;
                    }
                    // A null delegate skips the call, but the finish is still recorded.
                    if (delegate != null) {
                        delegate.onResponse(response);
                    }
                    QuickClient.recordFinish(requestDetailModel);
                }
            });
        }

        @Override
        public void onFailure(final IOException e) {
            if(requestDetailModel != null){
                requestDetailModel.callbackPostTime = SystemClock.elapsedRealtime();
            }
            // Mirrors onResponse, differing only in the delegate method it calls.
            MAIN_HANDLER.post("Quickcall#MainCallback#onFailure", new NoLogRunnable() {
                @Override
                public void run() {
                    if(requestDetailModel != null){
                        requestDetailModel.mainCallbackStartTime = SystemClock.elapsedRealtime();
                        requestDetailModel.callbackStartTime = SystemClock.elapsedRealtime();
                        if (requestDetailModel.traceIdGenerated) {
                            requestDetailModel.quickCallCallbackStartTime = requestDetailModel.callbackStartTime;
                        }
                        requestDetailModel.callbackOnMain = true;
                        requestDetailModel.callbackInvokeTime = SystemClock.elapsedRealtime();
                    }
                    if (delegate != null) {
                        delegate.onFailure(e);
                    }

                    QuickClient.recordFinish(requestDetailModel);
                }
            });
        }
    }
}
