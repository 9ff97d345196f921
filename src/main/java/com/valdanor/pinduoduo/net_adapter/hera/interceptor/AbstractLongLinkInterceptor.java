/*
 * Sends okhttp calls over the Titan long link when the call's flags and the subclass allow it.
 * Otherwise the call goes on down the okhttp chain as a short-link request: when the long link is
 * skipped, when Titan cannot take the method, or when it fails in a retryable way. intercept
 * drives the flow: it prepares the request through the abstract hooks, and sendWithTitan turns it
 * into a Titan API request. A TitanWaitableCallback then blocks the calling thread until Titan
 * answers or a 12-second wait runs out. The callback rebuilds Titan's answer as an okhttp
 * Response, and a 302 Location or an 802 body can redirect the fallback request. Timing marks and
 * diagnostics go into the call's RequestDetail whenever one is attached.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.net_adapter.hera.error.NetErrorCode;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.exception.NetworkException;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_interface.hera.guard.RequestGuardHolder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

/**
 * 尝试通过 Titan 长链接发送请求，失败且可重试时降级为短链接。
 */
public abstract class AbstractLongLinkInterceptor implements Interceptor {
    /**
     * Protocol of the responses built from long-link results. Stock okhttp has no value for a
     * private protocol, so they carry HTTP/1.1.
     */
    private static final Protocol LONG_LINK_PROTOCOL = Protocol.HTTP_1_1;

    /**
     * Read only when feature C is enabled; otherwise the same key is looked up on AbTestManager
     * for each request.
     */
    public static final LazyAbFlag ipcBufferFlag = new LazyAbFlag("ab_titan_api_req_ipcbuffer", false, false);

    /**
     * Returns a Titan-built response, a response from chain.proceed, or throws NetworkException
     * when Titan gave no response and no fallback is allowed. An IOException from sendWithTitan
     * leaves the call without an interceptEndTime mark.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Options options = originalRequest.tag(Options.class);
        // Bit 2 of the net flags allows the long link and bit 1 allows falling back to the short
        // link; with no Options both bits are set (3). Example: flags 2 with a retryable failure
        // falls back only if isLongLinkEnabled() returns false.
        int scene = 3;
        if (options != null) {
            scene = options.getNetFlags();
        }
        RequestDetail callRequestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        String callTraceId = "";
        if (callRequestDetail != null) {
            callTraceId = callRequestDetail.traceId;
        }

        Request request = originalRequest;

        markInterceptStart(callRequestDetail);
        // shouldTryLongLink is only asked when bit 2 is set.
        boolean tryLongLink = (scene & 2) != 0 && shouldTryLongLink(originalRequest);
        if (callRequestDetail != null) {
            callRequestDetail.appendLog("AbstractLongLinkInterceptor", "enabletryLongLink:" + tryLongLink);
        }

        // result 为 null 则使用短链接替代
        CallResult result;

        long startTime = System.currentTimeMillis();
        if (callRequestDetail != null) {
            callRequestDetail.requestUrl = originalRequest.url() != null ? originalRequest.url().toString() : "";
        }
        if (tryLongLink) {
            // invokeInfos is handed to Titan.startApi. apiPlatform becomes "android" only when
            // Options exist and return a null extra; with no Options it is an empty string.
            Map<String, String> invokeInfos = new HashMap<>();
            String environmentKey = "apiPlatform";
            String environmentFrom = "";
            if (options != null) {
                environmentFrom = options.getExtra(environmentKey);
            }
            SafeCollections.put(invokeInfos, environmentKey, (environmentFrom == null) ? "android" : environmentFrom);
            SafeCollections.put(invokeInfos, "TraceId", (callTraceId == null) ? "" : callTraceId);

            // The subclass rewrite happens before withContentType, so the explicit Content-Type
            // header reflects the rewritten body. The rewritten request is also what any later
            // fallback sends.
            request = prepareLongLinkRequest(originalRequest);
            // Blocks until Titan answers or the wait times out. A null result means the method is
            // neither GET nor POST, and the call drops to the short-link path at the end.
            result = sendWithTitan(withContentType(request), invokeInfos, callRequestDetail);
            long costTime = System.currentTimeMillis() - startTime;
            if (callRequestDetail != null) {
                callRequestDetail.appendLog("AbstractLongLinkInterceptor", "sendWithTitan cost:" + costTime + ", urlPath:" + ((request.url() != null) ? request.url().encodedPath() : ""));
            }
        } else {
            result = null;
            // This branch goes straight to the short-link path at the end, where interceptEndTime
            // is set again and the later value stands.
            markLongLinkSkipped(callRequestDetail);
            markInterceptEnd(callRequestDetail);
        }

        if (result != null) {
            Response response = result.response;
            boolean longLinkSucceeded = false;
            // Timing and onLongLinkResult run only for a successful response. Any other response flows
            // into the retry and final checks below.
            if (response != null && response.isSuccessful()) {
                long costTime = System.currentTimeMillis() - startTime;
                // Server cost from yak-timeinfo is recorded before the subclass sees the result.
                // The cost passed on is measured from before prepareLongLinkRequest ran.
                recordYakTimeInfo(response, callRequestDetail);
                onLongLinkResult(costTime, response);
                longLinkSucceeded = true;
            }
            if (response != null && callRequestDetail != null) {
                callRequestDetail.chiruOrg = response.header("chiru-org", "");
            }

            // 内核返回可重试的， 则尝试使用短链接, Response可能为null
            if (result.canRetry && (((scene & 1) != 0) || !isLongLinkEnabled())) {
                if (callRequestDetail != null) {
                    callRequestDetail.appendLog("AbstractLongLinkInterceptor", "longlink failed retry use short link, errorCode:" + result.errorCode + ", statusCode:" + ((response != null) ? response.code() : -1) + ", url:" + request.url());
                }

                // 设置为短链接
                if (options != null) {
                    options.setLinkType(1);
                }

                // A 302 is marked retryable by the callback, so it reaches this point. The
                // Location is resolved against the long-link request URL and sent under okhttp's
                // redirect method rules. If Location is missing or cannot be resolved, the flow
                // continues to the 802 check and then to the plain fallback.
                if (response != null && response.code() == 302) {
                    String locationUrl = response.header("Location");
                    if (!TextUtils.isEmpty(locationUrl)) {
                        Request redirectRequest = redirectRequest(request.method(), request, locationUrl);
                        if (redirectRequest != null) {
                            Logger.info("AbstractLongLinkInterceptor", "longlink redirect, url:%s location:%s", request.url(), locationUrl);
                            if (callRequestDetail != null) {
                                callRequestDetail.degradedToShortLink = true;
                                callRequestDetail.longLinkRedirected = true;
                            }
                            markInterceptEnd(callRequestDetail);
                            return chain.proceed(redirectRequest);
                        }
                    }
                }
                String redirectUrl = "";
                // Reading the body consumes it. On this path the long-link response is never
                // returned, so only the 802 check below uses the text.
                if (response != null && response.body() != null) {
                    redirectUrl = response.body().string();
                }
                // On 802 the body text read above becomes the argument for rebuilding the request.
                // An IOException here is logged and rethrown, not turned into a plain fallback.
                // 生成重定向请求
                Request redirected = response != null && response.code() == 802 ? withUrl(request, redirectUrl) : null;
                // An empty or malformed body makes withUrl return null, which leads to the plain
                // fallback below.
                if (redirected != null) {
                    try {
                        Logger.info("AbstractLongLinkInterceptor", "longlink redirect origin:%s to %s", request.url(), redirectUrl);
                        request = redirected;
                        if (callRequestDetail != null) {
                            callRequestDetail.degradedToShortLink = true;
                        }
                        markInterceptEnd(callRequestDetail);
                        return chain.proceed(request);
                    } catch (IOException e) {
                        Logger.error("AbstractLongLinkInterceptor", "get redirect url failed!!url:%s", request.url());
                        throw e;
                    }
                }

                // Sends a copy of the prepareLongLinkRequest result, not the original request. It
                // lacks the explicit Content-Type header that was added only for Titan.
                Request shortLinkRequest = request.newBuilder().build();
                if (callRequestDetail != null) {
                    // 标注已经降级
                    callRequestDetail.degradedToShortLink = true;
                }
                markInterceptEnd(callRequestDetail);
                return chain.proceed(shortLinkRequest);
            }

            String urlString = "";
            if (request.url() != null) {
                urlString = request.url().toString();
            }
            // Reached when the failure is not retryable or fallback is not allowed. A 2xx response
            // also lands here and is returned as is.
            if (!longLinkSucceeded) {
                Logger.info("AbstractLongLinkInterceptor", "longlink failed cannot retry use short link, errorCode:%d, statusCode:%d, url:%s", result.errorCode, response == null ? -1 : response.code(), urlString);
            }
            if (callRequestDetail != null) {
                callRequestDetail.longLinkFinal = true;
                callRequestDetail.statusCode = response != null ? response.code() : -1;
            }
            // 接口返回失败， 调用线程抛出异常
            if (response == null) {
                markInterceptEnd(callRequestDetail);
                throw new NetworkException("titan error code:" + result.errorCode, result.errorCode);
            }
            markInterceptEnd(callRequestDetail);
            return response;
        }

        // 设置为短链接
        if (options != null) {
            options.setLinkType(1);
        }

        if (callRequestDetail != null) {
            // 标注已经降级
            callRequestDetail.degradedToShortLink = true;
        }

        markInterceptEnd(callRequestDetail);
        return chain.proceed(request);
    }

    /**
     * Builds the follow-up request for a long-link 302. HttpUrl.resolve accepts a relative
     * Location, combines it with the snapshot's URL, and returns null when no valid URL results.
     * Under okhttp's HttpMethod rules, GET keeps its method and headers since it permits no body,
     * POST becomes a bodiless GET, and PROPFIND keeps its method and body.
     */
    public static Request redirectRequest(String simulateMethod, Request requestSnapshot, String requestHost) {
        if (requestSnapshot == null || simulateMethod == null || requestHost == null) {
            Logger.error("AbstractLongLinkInterceptor", "RedirectRequest: argus is null");
            return null;
        }
        HttpUrl oldHost = requestSnapshot.url();
        HttpUrl newUrl = oldHost.resolve(requestHost);
        if (newUrl == null) {
            Logger.error("AbstractLongLinkInterceptor", "redirectRequest url is null");
            return null;
        }
        Logger.info("AbstractLongLinkInterceptor", "oldUrl: %s, Location: %s", oldHost.toString(), requestHost);
        Request.Builder requestBuilder = requestSnapshot.newBuilder();
        boolean maintainBody = false;
        if (HttpMethod.permitsRequestBody(simulateMethod)) {
            maintainBody = HttpMethod.redirectsWithBody(simulateMethod);
            if (HttpMethod.redirectsToGet(simulateMethod)) {
                requestBuilder.method("GET", (RequestBody) null);
            } else {
                requestBuilder.method(simulateMethod, maintainBody ? requestSnapshot.body() : null);
            }
            // Transfer-Encoding, Content-Length and Content-Type describe a body. They are removed
            // only when the body is not carried over.
            if (!maintainBody) {
                requestBuilder.removeHeader("Transfer-Encoding");
                requestBuilder.removeHeader("Content-Length");
                requestBuilder.removeHeader("Content-Type");
            }
        }
        return requestBuilder.url(newUrl).build();
    }

    /**
     * 长链接用TITAN请求
     *
     * @param request TITAN请求体
     * @return 长链接请求结果；请求方法不支持时为 null
     * @throws IOException
     */
    private CallResult sendWithTitan(final Request request, Map<String, String> invokeInfo, final RequestDetail callRequestDetail) throws IOException {
        // The body is fully serialized into memory here, before the method check. It comes from
        // the request passed in, not from the one prepareSendRequest returns, so body changes made
        // by that hook do not reach Titan.
        RequestBody requestBody = request.body();
        byte[] body = null;
        long bodyLength = 0;
        if (requestBody != null) {
            okio.Buffer buffer = new okio.Buffer();
            requestBody.writeTo(buffer);
            bodyLength = buffer.size();
            body = new byte[(int) bodyLength];
            if (bodyLength > 0) {
                buffer.readFully(body);
            }
        } else {
            body = new byte[0];
        }

        // Bodies over 900000 bytes register their URL path with ApiNetChannelSelector as a
        // big-body API. The request itself still goes over Titan, and a URI parse failure is only
        // logged.
        if (bodyLength > 900000L) {
            try {
                URI uriHost = new URI(request.url().toString());
                String api = uriHost.getPath();
                if (!TextUtils.isEmpty(api)) {
                    Logger.info("AbstractLongLinkInterceptor", "requestBody too big api:" + api);
                    ApiNetChannelSelector.getInstance().putBigBodyApi(api);
                }
            } catch (Exception e) {
                Logger.error("AbstractLongLinkInterceptor", SafeCollections.getMessage(e));
            }
        }
        TitanApiRequest.Builder builder = TitanApiRequest.with();

        // Time spent in the subclass's prepareSendRequest is stored as prepareRequestCost, in
        // milliseconds.
        long commonLogicStart = SystemClock.elapsedRealtime();
        Request handleRequest = prepareSendRequest(request);
        if (callRequestDetail != null) {
            callRequestDetail.prepareRequestCost = SystemClock.elapsedRealtime() - commonLogicStart;
        }

        // Titan receives headers only as this map, which is why withContentType first copies the
        // body's media type into an explicit header.
        Map<String, List<String>> headers = headersOf(handleRequest);

        String shardKey = "";
        String shardValue = "";
        String shardCate = "";
        List<String> assistInfo = new ArrayList<>();
        // Shard fields stay as empty strings and an empty list when the call has no shard info.
        if (callRequestDetail != null && callRequestDetail.shardInfo != null) {
            shardKey = callRequestDetail.shardInfo.shardKey;
            shardValue = callRequestDetail.shardInfo.shardValue;
            shardCate = callRequestDetail.shardInfo.shardCate;
            assistInfo = callRequestDetail.shardInfo.assistInfo;
        }
        String url = "";
        if (handleRequest.url() != null) {
            url = handleRequest.url().toString();
        }

        // The subclass decides per URL whether Titan should wait for the long link.
        boolean waitLongLink = isLongLinkUrl(url);

        Map<String, String> info = new HashMap<>();
        SafeCollections.put(info, "scene", "titan");
        // The guard sees the final header map and URL, tagged with scene titan, just before they
        // are handed to the builder.
        RequestGuardHolder.getGuard().monitorBeforeSendRequest(headers, url, info);

        builder.headers(headers).url(url).waitLongLink(waitLongLink).shardInfo(shardKey, shardValue, (shardCate != null) ? shardCate : "", (assistInfo != null) ? (ArrayList<String>) assistInfo : new ArrayList<String>())
                .sourceProcess(currentProcessName());

        // The experiment model is attached only when it serializes to non-empty JSON.
        if (callRequestDetail != null && callRequestDetail.networkOptExpModel != null) {
            String networkOptExpJson = NetworkOptExpModel.toJsonStr(callRequestDetail.networkOptExpModel);
            if (!TextUtils.isEmpty(networkOptExpJson)) {
                builder.networkOptExpModelJson(networkOptExpJson);
            }
        }

        // Only POST and GET map onto Titan calls. GET sends no body even though one was serialized
        // above. Any other method returns null, so intercept falls back to the short link.
        if (SafeCollections.stringEquals("POST", handleRequest.method())) {
            builder.postBodyBytesArray(body);
        } else if (SafeCollections.stringEquals("GET", handleRequest.method())) {
            builder.get();
        } else {
            Logger.info("AbstractLongLinkInterceptor", "titan not support method, req:%s", url);
            return null;
        }

        // The IPC buffer needs shared memory either way. When feature C is on, the AB value comes
        // from the lazily read ipcBufferFlag; otherwise the key is looked up live.
        if (OptNetUtils.isFeatureCEnabled()) {
            if (ipcBufferFlag.getFlag() && IPCBuffer.isSharedMemoryAvailable()) {
                builder.withIPCBuffer();
            }
        } else {
            if (AbTestManager.getAbTest().isFlowControl("ab_titan_api_req_ipcbuffer", false) && IPCBuffer.isSharedMemoryAvailable()) {
                builder.withIPCBuffer();
            }
        }

        TitanApiRequest titanApiRequest = builder.build();

        // startApi hands the request off, and the callback fills the result on Titan's thread.
        // awaitResult blocks this thread for at most 12 seconds while it waits.
        TitanWaitableCallback callback = new TitanWaitableCallback(handleRequest, callRequestDetail);
        Titan.startApi(titanApiRequest, callback, invokeInfo, callRequestDetail);
        return callback.awaitResult();
    }

    /**
     * Set Content-Type by body request if need.
     */
    public static Request withContentType(Request request) {
        // headersOf reads only the request's explicit headers, so the body's media type is copied
        // into a Content-Type header, replacing any existing one. A missing body or a body without
        // a media type leaves the request unchanged.
        RequestBody body = request.body();
        if (body != null) {
            MediaType mediaType = body.contentType();
            if (mediaType == null) {
                return request;
            }
            String contentTypeString = mediaType.toString();
            Request.Builder builder = request.newBuilder();
            String contentType = contentTypeString;
            builder.header("Content-Type", contentType);
            return builder.build();
        } else {
            return request;
        }
    }

    /**
     * Converts okhttp headers into the multi-valued map Titan takes; a request without headers
     * yields an empty map.
     */
    public static Map<String, List<String>> headersOf(Request request) {
        Headers headers = request.headers();
        Map<String, List<String>> headMaps = null;
        if (headers != null) {
            headMaps = headers.toMultimap();
        } else {
            headMaps = new HashMap<>();
        }
        return headMaps;
    }

    /**
     * Rebuilds okhttp headers from Titan's map, skipping empty names and empty values and keeping
     * repeated values as separate entries. addUnsafeNonAscii lets non-ASCII values through instead
     * of failing. A null map gives empty headers, so the result is never null.
     */
    private static Headers toHeaders(HashMap<String, ArrayList<String>> map) {
        Headers.Builder builder = new Headers.Builder();
        if (map != null) {
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    ArrayList<String> values = SafeCollections.get(map, key);
                    if (values != null) {
                        Iterator<String> iterator = SafeCollections.iterator(values);
                        while (iterator.hasNext()) {
                            String value = iterator.next();
                            if (!TextUtils.isEmpty(value)) {
                                builder.addUnsafeNonAscii(key, value);
                            }
                        }
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Gives synthetic or bodiless responses an empty body, so response.body() is non-null for
     * them.
     */
    private static void applyDefaultEncoding(Response.Builder builder) {
        builder.body(Util.EMPTY_RESPONSE);
    }

    /**
     * Used for the 802 fallback. Request.Builder.url throws IllegalArgumentException for an empty
     * or malformed URL, and null is returned so the caller sends the plain fallback instead.
     */
    private static Request withUrl(Request request, String url) {
        try {
            return request.newBuilder().url(url).build();
        } catch (IllegalArgumentException e) {
            Logger.error("AbstractLongLinkInterceptor", "invalid redirect url:%s", url);
            return null;
        }
    }

    /**
     * Pairs with interceptEndTime. All marks use elapsedRealtime, so they compare with each other,
     * not with wall-clock times.
     */
    private static void markInterceptStart(RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.interceptStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records when the long link is not tried.
     */
    private static void markLongLinkSkipped(RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.longLinkSkipTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records when Titan calls back or the wait for it ends.
     */
    private static void markTitanCallback(RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.titanCallbackTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Records when the call returns.
     */
    private static void markInterceptEnd(RequestDetail requestDetail) {
        // Each exit of intercept sets this before calling chain.proceed, so the interval excludes
        // the short-link request itself.
        if (requestDetail != null) {
            requestDetail.interceptEndTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The callback and the timeout path each call this, and the last write wins.
     */
    private static void setResultCode(RequestDetail requestDetail, int resultCode) {
        if (requestDetail != null) {
            requestDetail.resultCode = resultCode;
        }
    }

    /**
     * Splits yak-timeinfo on a literal pipe, since TextUtils.split takes a regex, and stores the
     * second field as serverCost; for "12|34|56" the cost is 34. Fewer than two fields store 0,
     * and any thrown error is logged without failing the call.
     */
    private void recordYakTimeInfo(final Response response, final RequestDetail requestDetail) {
        if (response.header("yak-timeinfo") != null) {
            try {
                String timeinfo = response.header("yak-timeinfo");
                String[] segmentTime = TextUtils.split(timeinfo, "\\|");
                String serverCost = "0";
                if (segmentTime != null && segmentTime.length >= 2) {
                    serverCost = segmentTime[1];
                }
                if (requestDetail != null) {
                    requestDetail.serverCost = NumberParser.parseLong(serverCost);
                }
            } catch (Throwable e) {
                Logger.error("AbstractLongLinkInterceptor", "yak-timeinfo:%s", SafeCollections.getMessage(e));
            }
        }
    }

    /**
     * Passed to Titan as the source process; a null name becomes an empty string.
     */
    private String currentProcessName() {
        String processName = ProcessNameUtil.currentProcessName();
        return processName == null ? "" : processName;
    }

    /**
     * Consulted only when Titan reports a retryable failure and bit 1 of the net flags is clear.
     * Returning false then still permits the short-link fallback.
     */
    public abstract boolean isLongLinkEnabled();

    /**
     * Decides Titan's waitLongLink flag for the URL of the request that prepareSendRequest
     * returns.
     */
    public abstract boolean isLongLinkUrl(String url);

    /**
     * Called only on the Titan path, after prepareLongLinkRequest and withContentType. Its result
     * supplies the headers, URL and method sent to Titan, and becomes the request of the rebuilt
     * response.
     */
    public abstract Request prepareSendRequest(Request request);

    /**
     * Called on the Titan callback thread for each response rebuilt from a non-null
     * TitanApiResponse, successful or not, before intercept sees it. The time it takes is stored
     * as responseHandleCost.
     */
    public abstract void onShortLinkResult(Response response);

    /**
     * Asked only when bit 2 of the net flags is set.
     */
    public abstract boolean shouldTryLongLink(Request request);

    /**
     * The returned request is what Titan gets, after Content-Type handling, and also what any
     * short-link fallback sends after a long-link attempt.
     */
    public abstract Request prepareLongLinkRequest(Request request);

    /**
     * Called on the calling thread, only for a 2xx long-link response.
     */
    public abstract void onLongLinkResult(long costTime, Response response);

    /**
     * Titan 返回的响应体为空时回调，交给上层业务处理。
     *
     * @param invokeInfos 错误码、错误信息和请求头
     * @param headers     url 和响应头
     * @param bodyParams  附加参数
     */
    public void reportMissingBody(Map<String, String> invokeInfos, Map<String, String> headers, Map<String, Long> bodyParams) {
    }

    /**
     * 把 Titan 的异步回调转换为同步等待的结果。
     */
    public class TitanWaitableCallback implements TitanApiCallBack {

        /**
         * Media type for Titan bodies that have no usable Content-Type header.
         */
        final MediaType jsonType = MediaType.parse("application/json;charset=utf-8");
        final MediaType binaryType = MediaType.parse("application/octet-stream");
        /**
         * Counted down once by onFailure or onResponse. The countdown also makes the callback's
         * writes to result visible to the thread in awaitResult.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        final Request request;
        /**
         * Filled by the callback; errorCode stays -1 and response stays null until then.
         */
        CallResult result = new CallResult();
        /**
         * Lets only the first of callback, timeout or interrupt record titanCallbackTime.
         */
        AtomicBoolean done = new AtomicBoolean(false);
        /**
         * Taken when the callback is created, just before startApi, and used as
         * sentRequestAtMillis of every response built here.
         */
        final long startTime = System.currentTimeMillis();
        RequestDetail requestDetail;

        TitanWaitableCallback(Request request, RequestDetail requestDetail) {
            this.request = request;
            this.requestDetail = requestDetail;
        }

        /**
         * call task error.
         *
         * @param call for task
         * @param e    error
         */
        @Override
        public void onFailure(TitanApiCall call, Exception e) {
            if (done.compareAndSet(false, true)) {
                markTitanCallback(requestDetail);
            }

            String lastUrlString = "";
            if (call.request() != null) {
                lastUrlString = call.request().getUrl();
            }
            if (requestDetail != null) {
                requestDetail.appendLog("AbstractLongLinkInterceptor", "WaitableAdapter onFailure, url:" + lastUrlString + ", e:" + SafeCollections.getMessage(e));
            } else {
                Logger.warn("AbstractLongLinkInterceptor", "WaitableAdapter onFailure, url:%s, e:%s ", lastUrlString, SafeCollections.getMessage(e));
            }
            // Every failure counts as retryable. Since no response is set, intercept falls back
            // when the flags allow it and otherwise throws NetworkException. A non-Titan exception
            // leaves errorCode at -1.
            result.canRetry = true;
            if (e instanceof TitanApiException) {
                int errCode = NetErrorCode.getTitanErrorCode
                        ((TitanApiException) e);
                result.errorCode = errCode;
                if (requestDetail != null) {
                    requestDetail.resultCode = errCode;
                }
            } else {
                Logger.warn("AbstractLongLinkInterceptor", "invalid exception type, e:%s", Log.getStackTraceString(e));
            }
            latch.countDown();
        }

        /**
         * call task return.
         *
         * @param call     for task
         * @param errCode  error code of the call
         * @param response titan's response
         */
        @Override
        public void onResponse(TitanApiCall call, int errCode, TitanApiResponse response) {
            if (done.compareAndSet(false, true)) {
                markTitanCallback(requestDetail);
            }

            HashMap<String, ArrayList<String>> requestHeader = null;
            long now = System.currentTimeMillis();

            String url = "";
            if (call.request() != null) {
                url = call.request().getUrl();
            }

            // canRetry comes from the Titan call and may be forced on below for a 302.
            result.errorCode = errCode;
            result.canRetry = call.canRetry();

            boolean respValid = true;
            if (response == null) {
                respValid = false;
                if (requestDetail != null) {
                    requestDetail.appendLog("AbstractLongLinkInterceptor", "WaitableAdapter onResponse, errCode:" + errCode + ", response invalid, canRetry:" + result.canRetry + ", url:" + url + ", respNull:" + (response == null));
                }
            }

            if (respValid) {
                // okhttp3 builder
                Response.Builder builder = new Response.Builder()
                        .protocol(LONG_LINK_PROTOCOL)
                        .sentRequestAtMillis(startTime)
                        .receivedResponseAtMillis(now)
                        .code(response.getCode())
                        .message("")
                        .request(request);

                setResultCode(requestDetail, response.getCode());

                if (call.request() != null) {
                    requestHeader = call.request().getHeaders();
                }

                Headers responseHeader = toHeaders(response.getHeaders());

                // The Content-Type of the rebuilt headers picks the body's media type; a missing
                // header or a parse exception falls back to JSON.
                if (response.getBodyBytes() != null) {
                    MediaType mediaType = jsonType;
                    if (response.getHeaders() != null) {
                        String typeString = responseHeader.get("Content-Type");
                        if (!TextUtils.isEmpty(typeString)) {
                            try {
                                mediaType = MediaType.parse(typeString);
                            } catch (Throwable e) {
                                mediaType = jsonType;
                            }
                        }
                    }
                    builder.body(ResponseBody.create(mediaType, response.getBodyBytes()));
                } else {
                    // Without body bytes the response gets an empty body, and the subclass is told
                    // through reportMissingBody on this callback thread. The request and response
                    // headers are passed as strings.
                    applyDefaultEncoding(builder);
                    Map<String, String> invokeInfos = new HashMap<>();
                    SafeCollections.put(invokeInfos, "errorCode", "10086");
                    SafeCollections.put(invokeInfos, "errorMsg", "body is null");

                    Map<String, String> urlInfos = new HashMap<>();
                    SafeCollections.put(urlInfos, "url", url);

                    Map<String, Long> bodyParams = new HashMap<>();

                    if (requestHeader != null) {
                        SafeCollections.put(invokeInfos, "requestHeaders", requestHeader.toString());
                    }
                    HashMap<String, ArrayList<String>> header = response.getHeaders();
                    SafeCollections.put(urlInfos, "headers", header != null ? header.toString() : "");

                    Logger.error("AbstractLongLinkInterceptor", "body is null url:" + url + "\t headers:" + ((header != null) ? header.toString() : ""));

                    reportMissingBody(invokeInfos, urlInfos, bodyParams);
                }

                // Response headers
                if (responseHeader != null) {
                    builder.headers(responseHeader);
                    // A 302 is made retryable so that intercept can follow its Location over the
                    // short link when fallback is allowed.
                    if (response.getCode() == 302) {
                        String location = responseHeader.get("Location");
                        Logger.info("AbstractLongLinkInterceptor", "status code 302, url:%s location:%s",
                                request != null ? request.url() : "null", location);
                        result.canRetry = true;
                    }
                }
                result.response = builder.build();

                long commonLogicStart = SystemClock.elapsedRealtime();
                onShortLinkResult(result.response);
                if (requestDetail != null) {
                    requestDetail.responseHandleCost = SystemClock.elapsedRealtime() - commonLogicStart;
                }
            } else {
                // With no Titan response, a synthetic response carries the error code as its
                // status. The sign is dropped because okhttp rejects negative codes. Example:
                // errCode -12 gives status 12, while result.errorCode keeps -12.
                setResultCode(requestDetail, errCode);
                int statusCode = errCode;
                if (statusCode < 0) {
                    statusCode = statusCode * -1;
                }

                Response.Builder builder = new Response.Builder()
                        .protocol(LONG_LINK_PROTOCOL)
                        .sentRequestAtMillis(startTime)
                        .receivedResponseAtMillis(now)
                        .code(statusCode)
                        .message("")
                        .request(request);
                applyDefaultEncoding(builder);
                result.response = builder.build();
            }
            latch.countDown();
        }

        /**
         * Returns the callback's result, a new timeout result after 12 seconds, or throws
         * IOException when interrupted.
         */
        CallResult awaitResult() throws IOException {
            try {
                // On timeout the response code is the positive timeout value while errorCode is
                // its negative. canRetry stays at its default of false.
                if (!latch.await(12, TimeUnit.SECONDS)) {
                    if (done.compareAndSet(false, true)) {
                        markTitanCallback(requestDetail);
                    }

                    Logger.error("AbstractLongLinkInterceptor", "WaitableAdapter await timeout, url:%s", request == null ? "null" : request.url());
                    int statusCode = TitanApiErrorCode.TITAN_API_TITAN_ANR_TIMEOUT.getValue();
                    // The timeout result is a new object, so a callback arriving later writes only
                    // into the discarded result.
                    CallResult timeoutResult = new CallResult();
                    timeoutResult.errorCode = statusCode * -1;

                    Response.Builder builder = new Response.Builder()
                            .protocol(LONG_LINK_PROTOCOL)
                            .sentRequestAtMillis(startTime)
                            .receivedResponseAtMillis(System.currentTimeMillis())
                            .code(statusCode)
                            .message("")
                            .request(request);

                    setResultCode(requestDetail, statusCode);

                    applyDefaultEncoding(builder);
                    timeoutResult.response = builder.build();
                    return timeoutResult;
                }
            } catch (InterruptedException e) {
                if (done.compareAndSet(false, true)) {
                    markTitanCallback(requestDetail);
                }
                // The interrupt is wrapped in IOException, which intercept is declared to throw.
                throw new IOException("interrupted", e);
            }

            return result;
        }
    }

    /**
     * 长链接请求结果
     */
    private static final class CallResult {
        /**
         * Stays -1 when Titan failed with an exception that is not a TitanApiException.
         */
        int errorCode = -1;
        /**
         * Null after onFailure, and before any callback arrives.
         */
        Response response;
        // canRetry 表示长链接失败是否可重试
        boolean canRetry;
    }
}
