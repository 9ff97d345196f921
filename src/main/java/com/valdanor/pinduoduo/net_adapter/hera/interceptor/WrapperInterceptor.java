/*
 * Wraps the rest of the chain to fill in the call's RequestDetail. Before proceeding, it may add a
 * verify-auth-token header and records timing, method, URL and platform, plus request body and
 * headers while capture is on. Afterwards it records client IPs, gateway headers and a trace flag,
 * and, when options ask, the business error code parsed from a JSON body. The response is returned
 * as is: the request body is copied through a buffer and the response body through peekBody, so
 * neither is consumed. Without a RequestDetail nothing is recorded, but the request still
 * proceeds.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher;
import com.valdanor.pinduoduo.net_adapter.hera.report.RequestTimeCostMonitor;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.SpecialCode54001ServiceHolder;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.VerifyAuthTokenHelper;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_interface.hera.ClientInfoManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.Buffer;

public class WrapperInterceptor implements Interceptor {

    /**
     * Shared Gson instance used for parsing error bodies.
     */
    private static final Gson gson = new Gson();
    /**
     * Nonzero error codes that parseHttpError still treats as no error. The list holds only
     * 1000000.
     */
    private static final List<Integer> ignoredErrorCodes = new ArrayList<Integer>() {
        {
            add(1000000);
        }
    };
    /**
     * When the flag is true, parseHttpError accepts bodies containing only "error_code"; when
     * false, it also requires "error_msg".
     */
    private static final LazyAbFlag compatLogciParseErrorCodeConfig = new LazyAbFlag("ab_use_compat_logci_parse_errorcode_70700", true, true);
    /**
     * Copied into every call's RequestDetail, so reports show which kind of instance handled the
     * call.
     */
    private boolean useCompatFlag = false;

    public WrapperInterceptor(boolean useCompatFlag) {
        this.useCompatFlag = useCompatFlag;
    }
    public WrapperInterceptor() {
        this(false);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        RequestDetail requestDetailModel = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        if (requestDetailModel != null) {
            requestDetailModel.compatFlag = useCompatFlag;
        }
        Options options = request.tag(Options.class);
        boolean isCallOptionsEnabled = (options != null && options.isEnabled());

        Request.Builder builder = request.newBuilder();
        // The token header is added only when the call's Options are absent or disabled and the
        // 54001 service turns the feature on.
        if (!isCallOptionsEnabled && SpecialCode54001ServiceHolder.getService().useVerifyAuthTokenFeature()) {
            applyVerifyAuthToken(builder, request);
        }
        // newRequest is both what goes down the chain and what gets recorded, so the recorded URL
        // and headers include any token.
        Request newRequest = builder.build();

        recordRequestInfo(newRequest, requestDetailModel, options);

        Response response = chain.proceed(newRequest);

        recordResponseInfo(response, requestDetailModel, options);

        return response;
    }



    /**
     * The header is set only for a non-empty name and a non-null value; header() replaces any
     * existing value under that name.
     */
    private static void applyVerifyAuthToken(Request.Builder builder, Request request) {
        Pair<String, String> authToken =  VerifyAuthTokenHelper.createVerifyAuthTokenPair(request.url().toString());
        if (authToken != null && !TextUtils.isEmpty(authToken.first) && authToken.second != null) {
            builder.header(authToken.first, authToken.second);
        }
    }

    private void recordRequestInfo(Request request, RequestDetail requestDetailModel, Options options) {
        if (requestDetailModel != null) {
            try {
                // The thread id is best-effort; a failure leaves the field's previous value.
                requestDetailModel.threadId = Process.myTid();
            } catch (Throwable throwable) {
            }

            // Both a monotonic start, for durations, and a wall-clock start, for absolute time,
            // are kept.
            requestDetailModel.requestStartTime = SystemClock.elapsedRealtime();
            requestDetailModel.requestStartTimeMillis = System.currentTimeMillis();
            // A snapshot of recent load taken before this request proceeds.
            requestDetailModel.recentRequestCount = RequestTimeCostMonitor.getRecentRequestCount();
            requestDetailModel.continuousRequest = RequestTimeCostMonitor.isContinuousRequest() ? "1" : "0";
            requestDetailModel.recentCostInfo = RequestTimeCostMonitor.getRecentCostInfo();
            requestDetailModel.method = request.method();
            if (request.url() != null) {
                requestDetailModel.url = request.url().toString();
            }
            if (options != null) {
                requestDetailModel.platform = options.get("apiPlatform");
                requestDetailModel.srcPageId = options.get("srcPageId");
            }
            if (TextUtils.isEmpty(requestDetailModel.platform)) {
                // 调用方此时没有设置platform，使用Android作为默认值
                Logger2.info("WrapperInterceptor", "platform is null ,use android platform default");
                requestDetailModel.platform = "android";
            }

            try {
                if (NetModelDispatcher.isCaptureEnabled()) {
                    String requestBody = "";
                    RequestBody body = request.body();
                    if (body != null) {
                        Buffer buffer = new Buffer();
                        // Writing into an in-memory buffer copies the body, so it can still be
                        // sent. A zero-length body is recorded as an empty string.
                        body.writeTo(buffer);
                        long len = buffer.size();
                        byte[] out = new byte[(int) len];
                        if (len > 0) {
                            buffer.readFully(out);
                            requestBody = new String(out, Util.UTF_8);
                        }
                        // requestBody is set only when a body exists; requests without one leave
                        // the field as it was.
                        requestDetailModel.requestBody = requestBody;
                    }
                    // Any failure here, including from writeTo, is logged and loses only the
                    // capture data.
                    String requestHeader = NetModelDispatcher.formatHeaders(request.headers());
                    requestDetailModel.requestHeaders = requestHeader;
                }
            } catch (Throwable t) {
                Logger2.error("WrapperInterceptor", "debug mode collect requestBody:%s", SafeCollections.getThrowableString(t));
            }
        }
    }

    private void recordResponseInfo(Response response, RequestDetail requestDetailModel,  Options options) {
        if (requestDetailModel != null) {
            String localIp = ClientInfoManager.getInstance().getInfo("client_ip");
            requestDetailModel.clientIp = localIp;
            String realCip = "";
            String contentType = "";
            // Header-derived fields are filled only when a response exists. The cip and
            // content-type extras at the end are still written, as "", when it does not.
            if (response != null && response.headers() != null) {
                response.code();
                // A missing cip header becomes "-", and a missing Content-Type becomes "".
                realCip = response.header("cip", "-");
                contentType = response.header("Content-Type", "");
                requestDetailModel.cip = realCip;
                String isTitan = response.header("titan-version");
                requestDetailModel.chiruOrg = response.header("chiru-org", "");
                // titanFlag is "1" only when titan-version is exactly "1".
                if (TextUtils.equals("1", isTitan)) {
                    requestDetailModel.titanFlag = "1";
                } else {
                    requestDetailModel.titanFlag = "0";
                }
                try {
                    // Both branches parse x-b3-trace the same way; the experiment is consulted
                    // only when the opt switch is off. Boolean.parseBoolean on the first
                    // '|'-separated field is true only for "true" in any case, so "true|abc" gives
                    // true and "1|abc" gives false.
                    if (OptNetUtils.isOptEnabled()) {
                        if (response.header("x-b3-trace") != null) {
                            String[] splits = TextUtils.split(response.header("x-b3-trace"), "\\|");
                            if (splits != null && splits.length > 0) {
                                requestDetailModel.b3Trace = Boolean.parseBoolean(splits[0]);
                            }
                        }
                    } else if (AbTestManager.isEnabled("ab_enable_use_x_b3_trace_headers_67900", true)) {
                        if (response.header("x-b3-trace") != null) {
                            String[] splits = TextUtils.split(response.header("x-b3-trace"), "\\|");
                            if (splits != null && splits.length > 0) {
                                requestDetailModel.b3Trace = Boolean.parseBoolean(splits[0]);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger2.error("WrapperInterceptor", "handle b3 trace occur error:%s", SafeCollections.getThrowableString(t));
                }
                try {
                    // gw-ext is a ';'-separated list of key=value pairs; for example, "a=1;b=2;c"
                    // gives {a=1, b=2}. Entries without exactly one '=' or with an empty key are
                    // dropped, and gwExt is replaced only when at least one pair survives.
                    String gwExt = response.header("gw-ext");
                    Map<String, String> gwExtMap = new HashMap<>(1);
                    if (!TextUtils.isEmpty(gwExt)) {
                        String[] exts = gwExt.split(";");
                        if (exts != null && exts.length > 0) {
                            for (String ext : exts) {
                                if (TextUtils.isEmpty(ext)) {
                                    continue;
                                }
                                String[] kv = ext.split("=");
                                if (kv != null && kv.length == 2) {
                                    String key = kv[0];
                                    String value = kv[1];
                                    if (!TextUtils.isEmpty(key)) {
                                        gwExtMap.put(key, value);
                                    }
                                }
                            }
                            if (!gwExtMap.isEmpty()) {
                                requestDetailModel.gwExt = gwExtMap;
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    Logger2.info("WrapperInterceptor", "handle gw-ext occur error:" + SafeCollections.getThrowableString(throwable));
                }
                // 仅读取非二进制类型的响应体
                boolean canParseBody = contentType != null
                        && !contentType.contains("application/octet-stream")
                        && !contentType.contains("video/")
                        && !contentType.contains("image/");
                // A missing Content-Type leaves contentType as "", which passes the binary check,
                // so such bodies are parsed when options ask.
                if (options != null && options.isParseBody() && canParseBody) {
                    String responseBody = null;
                    try {
                        // peekBody copies the whole body without consuming it, so the caller still
                        // reads the full response; Long.MAX_VALUE sets no size cap.
                        byte[] body = response.peekBody(Long.MAX_VALUE).bytes();
                        responseBody = new String(body, Util.UTF_8);
                    } catch (Throwable t) {
                        Logger2.info("WrapperInterceptor", "assembleResponse:%s", SafeCollections.getThrowableString(t));
                    }
                    if (responseBody != null) {
                        HttpError httpError = null;

                        httpError = parseHttpError(responseBody);

                        // errorCode stays unchanged unless parseHttpError returns an error.
                        if (requestDetailModel != null && httpError != null) {
                            requestDetailModel.errorCode = httpError.getError_code();
                        }
                    }
                    try {
                        // Body capture happens only inside this parse-body branch. Request headers
                        // are taken again from the response's request, which includes headers
                        // added further down the chain, and overwrite those stored before
                        // proceeding.
                        if (NetModelDispatcher.isCaptureEnabled()) {
                            String respBody = responseBody != null ? responseBody : "";
                            requestDetailModel.responseBody = respBody;
                            requestDetailModel.responseHeaders = NetModelDispatcher.formatHeaders(response.headers());
                            Request request = response.request();
                            if (request != null) {
                                String requestHeader = NetModelDispatcher.formatHeaders(request.headers());
                                requestDetailModel.requestHeaders = requestHeader;
                            }
                        }
                    } catch (Throwable t) {
                        Logger2.error("WrapperInterceptor", "debug mode collect respBody:%s", SafeCollections.getThrowableString(t));
                    }
                }
            }
            // Written even when there is no response, in which case both values are "".
            SafeCollections.put(requestDetailModel.stringExtras, "real_cip", realCip);
            SafeCollections.put(requestDetailModel.stringExtras, "f_content_type", contentType);
        }
    }

    /**
     * Returns an error only for a body with a nonzero error_code that is not in ignoredErrorCodes;
     * for example, {"error_code":54001,"error_msg":"x"} returns one, while {"error_code":0}
     * returns null. The substring check runs first, so Gson is skipped for bodies that cannot hold
     * a code.
     */
    private final HttpError parseHttpError(String body) {
        boolean canParse2errorCode = false;
        long startTime = SystemClock.elapsedRealtime();
        boolean useLogciErrorMsgMinLen = compatLogciParseErrorCodeConfig.getFlag();
        if (useLogciErrorMsgMinLen) {
            canParse2errorCode = !TextUtils.isEmpty(body) && body.contains("error_code");
        } else {
            canParse2errorCode = !TextUtils.isEmpty(body) && body.contains("error_code") && body.contains("error_msg");
        }
        if (canParse2errorCode) {
            try {
                HttpError httpError = gson.fromJson(body, HttpError.class);
                if (httpError != null && httpError.getError_code() != 0 && !ignoredErrorCodes.contains(httpError.getError_code())) {
                    Logger2.debug("WrapperInterceptor", "tryParse2realHttpError:httpError:%s", httpError.toString());
                    return httpError;
                }
                // A successful parse returns early, so the cost log below runs only when the check
                // fails or Gson throws.
                return null;
            } catch (Throwable t) {
                // 解析失败时继续记录耗时
            }
        }
        long cost = SystemClock.elapsedRealtime() - startTime;
        Logger2.debug("WrapperInterceptor", "tryParse2realHttpError:cost:%d", cost);
        return null;
    }
}
