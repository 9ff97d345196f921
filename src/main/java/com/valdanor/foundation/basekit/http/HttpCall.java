/*
 * Wraps a QuickCall request and turns its string responses into calls on a ParsedCallback. Callers
 * start with newBuilder and chain RequestBuilder methods on one QuickCall.Builder; build creates
 * the QuickCall, and enqueue wraps the callback in an adapter. The adapter first reads the
 * envelope fields from the error body or the body and handles login-out and risk codes itself.
 * Only on the normal path does it let the callback parse the body and receive onResult; failures
 * reach onRawResult with a code. Each response or transport failure also reports call statistics
 * built from the request's RequestDetail tag.
 */
package com.valdanor.foundation.basekit.http;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.connectivity.network.NetworkUtils;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.PageStatsUtil;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

public class HttpCall {

    /**
     * Envelope codes routed to the risk branch instead of normal parsing. 40002003 is forwarded
     * with its message; any other listed code triggers reportRisk and an empty-message callback.
     */
    static List<Integer> riskCodes = Arrays.asList(40002003, 54001);
    private QuickCall quickCall;

    public static RequestBuilder newBuilder(String url) {
        // Every call starts from these fixed QuickCall settings. RequestBuilder methods then add
        // the method, headers, body and tag.
        QuickCall.Builder builder = new QuickCall.Builder().url(url).forSdk(false).needCmd(true).policy(3);
        return new RequestBuilder(builder);
    }

    /**
     * The callback is wrapped so the adapter can check the envelope before the callback's own
     * parse runs.
     */
    public <T> void enqueue(ParsedCallback<T> parsedCallback) {
        quickCall.enqueue(toQuickCallback(parsedCallback));
    }

    /**
     * Bypasses the adapter: no envelope checks, no login-out or risk handling, and no stats
     * reporting.
     */
    public <T> void enqueueRaw(QuickCall.Callback<T> callback) {
        quickCall.enqueue(callback);
    }

    private <T> QuickCall.Callback<String> toQuickCallback(ParsedCallback<T> callback) {
        return new QuickCall.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                // Declared outside the try so the finally block can report whichever entity was
                // parsed, or null.
                BaseHttpEntity entity = null;
                // Timing starts before any parsing, so resp_biz_handle_cost covers the whole
                // handler. bizCost stays 0 unless the normal path reaches callback.parse.
                long responseCallbackStart = SystemClock.elapsedRealtime();
                long bizCost = 0;
                try {
                    if (response != null) {
                        // A non-null error body takes precedence over the body. It is parsed only
                        // for the envelope and is never passed to callback.parse or onResult.
                        if (response.errorBody() != null) {
                            PLog.e("RealCall", "response.errorBody:" + response.errorBody());
                            entity = parseEntity(response.errorBody());
                            // With the flag on, an error body that yields no entity is reported as
                            // -10002 with the generic network error text.
                            if (entity == null && AbUtils.isRealCallFixNpeEnabled()) {
                                Safe.ifPresent(callback, (cb) -> showNetErrorForNullErrorBody(cb));
                                return;
                            }
                            // Here the login-out broadcast happens in addition to the error
                            // callback. The body branch below returns right after its broadcast.
                            if (entity.errorCode == 40001 || entity.errorCode == 10001) {
                                PLog.i("RealCall", "call back login out code=%s,message=%s", entity.errorCode, entity.errorMsg);
                                MessageCenter.getInstance().send(new Message2("message_login_out"));
                            }
                            // Copied into a new local because lambdas can capture only effectively
                            // final variables, and entity is reassigned.
                            BaseHttpEntity baseHttpEntity = entity;
                            Safe.ifPresent(callback, (cb) -> dispatchErrorWithMessage(baseHttpEntity, cb));
                            return;
                        }
                        // Parsed into the base envelope first, whatever T is, so error codes are
                        // checked before the callback's own parse.
                        entity = parseEntity(response.body());
                        if (entity == null) {
                            Safe.ifPresent(callback, (cb) -> showNetErrorForNullBody(cb));
                            return;
                        } else if (entity.errorCode == 40001 || entity.errorCode == 10001) {
                            PLog.i("RealCall", "call back login out code=%s,message=%s", entity.errorCode, entity.errorMsg);
                            MessageCenter.getInstance().send(new Message2("message_login_out"));
                            return;
                        } else if (riskCodes.contains(entity.errorCode)) {
                            // Example: errorCode 40002003 forwards errorCode and errorMsg to
                            // onRawResult without reportRisk. 54001 falls through to the dialog
                            // path below.
                            if (entity.errorCode == 40002003) {
                                PLog.i("RealCall", "risk message 40002003");
                                BaseHttpEntity baseHttpEntity2 = entity;
                                Safe.ifPresent(callback, (cb) -> {
                                    dispatchRiskWithMessage(baseHttpEntity2, cb);
                                });
                                return;
                            }
                            PLog.i("RealCall", "risk message to show dialog");
                            // reportRisk sends its message before the callback is told. It catches
                            // its own exceptions, so the callback still runs.
                            reportRisk(response, entity);
                            BaseHttpEntity baseHttpEntity3 = entity;
                            Safe.ifPresent(callback, (cb) -> {
                                dispatchRiskDialog(baseHttpEntity3, cb);
                            });
                            return;
                        } else {

                            // The request body is copied into an okio Buffer and read as UTF-8 for
                            // logging. writeTo can throw IOException, which the catch below turns
                            // into onRawResult.
                            if (AbUtils.isPrintCallLogEnabled() && quickCall != null) {
                                final Request request = quickCall.rawRequest();
                                if (request != null) {
                                    RequestBody body = request.body();
                                    if (body != null) {
                                        final Buffer buffer = new Buffer();
                                        body.writeTo(buffer);
                                        PLog.i("RealCall", "request param: " + buffer.readString(StandardCharsets.UTF_8));
                                    }
                                }
                                PLog.i("RealCall", "response.body: " + response.body());
                            }

                            long startTime = SystemClock.elapsedRealtime();
                            // Only this path parses into T, and bizCost measures just this parse.
                            // A parse exception skips onResult and lands in the catch block.
                            T t = callback.parse(response.body());
                            bizCost = SystemClock.elapsedRealtime() - startTime;

                            // The HTTP status code is passed along. The callbacks in this package
                            // route on the entity, not on this code.
                            callback.onResult(response.code(), t);
                            return;
                        }
                    }
                    // Reached only when response is null, since every branch inside the null check
                    // returns.
                    PLog.e("RealCall", "response == null");
                    Safe.ifPresent(callback, (cb) -> showNetErrorForNullResponse(cb));
                    return;
                } catch (Throwable ex) {
                    // Any Throwable from parsing or from the callback's own methods ends here,
                    // including one thrown inside onResult. The same callback then also receives
                    // onRawResult.
                    PLog.e("RealCall", SafeCollections.safeMessage(ex) == null ? "" : SafeCollections.safeMessage(ex));
                    // Trace or debug builds pass the exception message to the callback. Other
                    // builds report the throwable to CrashReporter and send the generic network
                    // error text instead.
                    if (AppBuildInfo.isTraceEnabled() || AppBuildInfo.isDebugMode()) {
                        if (callback != null) {
                            callback.onRawResult(-10001, SafeCollections.safeMessage(ex));
                        }
                    } else {
                        CrashReporter.getInstance().report(ex);
                        if (callback != null) {
                            callback.onRawResult(-10001, PddActivityThread.getApplication().getResources().getString(R.string.net_error_toast));
                        }
                    }
                } finally {
                    // Runs on every exit, including the early returns. Each response therefore
                    // yields one stats event with http_succ 1, even when the envelope reports an
                    // error.
                    reportCallStats(entity, "", true, SystemClock.elapsedRealtime() - responseCallbackStart, bizCost);
                }

            }

            // The -10002 helpers cover responses with no usable envelope. -10001 is used for
            // thrown exceptions and transport failures.
            private void showNetErrorForNullResponse(ParsedCallback cb) {
                cb.onRawResult(-10002, PddActivityThread.getApplication().getResources().getString(R.string.net_error_toast));
            }

            private void showNetErrorForNullErrorBody(ParsedCallback cb) {
                cb.onRawResult(-10002, PddActivityThread.getApplication().getResources().getString(R.string.net_error_toast));
            }

            private void dispatchErrorWithMessage(BaseHttpEntity entityToUse, ParsedCallback cb) {
                cb.onRawResult(entityToUse.errorCode, entityToUse.errorMsg);
            }

            private void showNetErrorForNullBody(ParsedCallback cb) {
                cb.onRawResult(-10002, PddActivityThread.getApplication().getResources().getString(R.string.net_error_toast));
            }

            private void dispatchRiskWithMessage(BaseHttpEntity entityToUse, ParsedCallback cb) {
                cb.onRawResult(entityToUse.errorCode, entityToUse.errorMsg);
            }

            // Passes an empty message, so ActivityCallback falls back to its generic toast.
            private void dispatchRiskDialog(BaseHttpEntity entityToUse, ParsedCallback cb) {
                cb.onRawResult(entityToUse.errorCode, "");
            }

            @Override
            public void onFailure(IOException e) {
                if (callback != null) {
                    callback.onRawResult(-10001, "请求失败");
                }
                reportCallStats(null, e == null ? "" : e.toString(), false, 0, 0);
            }

            // Builds three maps for one PmmReportUtil event: tags, string values and long timings.
            // Any exception is logged and tracked as an error event, so stats failures do not
            // propagate to the response handler.
            private void reportCallStats(BaseHttpEntity entityToUse, String failMessage, boolean success, long handleCost, long parseCost) {
                try {
                    Request request = quickCall.rawRequest();
                    Map<String, String> tags = new HashMap<>();
                    Map<String, String> strValues = new HashMap<>();
                    Map<String, Long> longValues = new HashMap<>();
                    if (request != null && request.url() != null) {
                        HttpUrl url = request.url();
                        strValues.put("url", url.toString());
                        tags.put("path", url.encodedPath());
                    }

                    if (entityToUse != null) {
                        // Example: errorCode 0 gives is_error "0" and no error_code tag. errorCode
                        // 54001 gives is_error "1" and error_code "54001".
                        if (entityToUse.errorCode != 0) {
                            tags.put("error_code", String.valueOf(entityToUse.errorCode));
                        }
                        tags.put("is_error", entityToUse.errorCode != 0 ? "1" : "0");
                        strValues.put("error_msg", entityToUse.errorMsg);
                    } else {
                        tags.put("is_error", "1");
                    }

                    RequestDetail requestDetail = getRequestMeta(request);
                    if (requestDetail != null) {
                        tags.put("response_code", String.valueOf(requestDetail.responseCode));
                        // is_business is "1" only for HTTP 200. Without a RequestDetail tag,
                        // neither response_code nor is_business is sent.
                        tags.put("is_business", requestDetail.responseCode == 200 ? "1" : "0");
                    }
                    tags.put("page_name", PageStatsUtil.getCurrentPageName());
                    tags.put("login_status", AppContext.getInstance().getAccountManager().isLoggedIn() ? "1" : "0");
                    tags.put("reachability_status", (NetworkUtils.getNetWorkType(PddActivityThread.getApplication())) + "");
                    tags.put("http_succ", success ? "1" : "0");
                    strValues.put("trace_id", getTraceId(request));
                    strValues.put("http_fail_exception", failMessage);
                    longValues.put("resp_biz_handle_cost", handleCost);
                    longValues.put("parse_resp_cost", parseCost);
                    PmmReportUtil.reportFullEvent(92384L, tags, strValues, longValues, null);
                } catch (Exception ex) {
                    PLog.e("RealCall", Log.getStackTraceString(ex));
                    ErrorReportParams params = new ErrorReportParams.Builder()
                            .setErrorCode(11000)
                            .setModule(111293)
                            .setErrorMsg(Log.getStackTraceString(ex))
                            .build();
                    EventTracker.getInstance().track(params);
                }
            }
        };
    }

    /**
     * Reads the RequestDetail that OkHttp keeps as a typed tag on the request. The result is null
     * when the request or the tag is absent.
     */
    private RequestDetail getRequestMeta(Request request) {
        return request != null ? request.tag(RequestDetail.class) : null;
    }

    /**
     * Without a request or a RequestDetail tag, the trace id stays the empty string.
     */
    private String getTraceId(Request request) {
        String traceId = "";
        if (request != null) {
            RequestDetail requestDetail = request.tag(RequestDetail.class);

            if (requestDetail != null) {
                traceId = requestDetail.traceId;
            }
        }
        return traceId;
    }

    /**
     * The adapter treats a null return as a body with no usable envelope.
     */
    private BaseHttpEntity parseEntity(String responseBody) {
        return GsonUtil2.fromJson(responseBody, BaseHttpEntity.class);
    }

    /**
     * Only RequestBuilder.build reaches this constructor, so every HttpCall has its QuickCall set
     * before enqueue.
     */
    private HttpCall(RequestBuilder builder) {
        this.quickCall = builder.builder.build();
    }

    /**
     * Extracts a verification token, then broadcasts message_risk_challenge with the token and the
     * error code. If this method throws, the stack trace is printed and no message is sent.
     */
    private void reportRisk(Response<String> response, BaseHttpEntity entity) {
        try {
            Message2 message = new Message2("message_risk_challenge");
            JsonObject jsonObject = GsonUtil2.fromJson(response.body(), JsonObject.class);
            String verifyToken = "";
            // A result that is present and non-null is read for result.verifyAuthToken. Only when
            // result is absent or JSON null does the fallback use errorMsg, and only for the URL
            // matched by HttpUtils.isRiskResponse. Otherwise the token stays empty.
            if (jsonObject.has("result") && !jsonObject.get("result").isJsonNull()) {
                JsonObject result = Safe.Optional2.of(jsonObject).map(HttpCall::getResultElement).map(JsonElement::getAsJsonObject).getValue();
                if (result != null && result.has("verifyAuthToken")) {
                    verifyToken = Safe.Optional2.of(result).map(HttpCall::getTokenElement).map(JsonElement::getAsString).getValue();
                }
            } else if (HttpUtils.isRiskResponse(response)) {
                verifyToken = entity.errorMsg;
            }
            PLog.e("RealCall", "risk code:" + entity.errorCode);
            message.put("errorCode", entity.errorCode);
            message.put("verifyAuthToken", verifyToken);
            MessageCenter.getInstance().send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JsonElement getResultElement(JsonObject jsonObject) {
        return jsonObject.get("result");
    }

    private static JsonElement getTokenElement(JsonObject resultJson) {
        return resultJson.get("verifyAuthToken");
    }


    /**
     * Each method configures the single QuickCall.Builder and returns this for chaining; build
     * wraps it in a new HttpCall.
     */
    public static class RequestBuilder {

        private QuickCall.Builder builder;

        public RequestBuilder(QuickCall.Builder builder) {
            this.builder = builder;
        }

        public RequestBuilder get() {
            builder.get();
            return this;
        }

        public RequestBuilder headers(Map<String, String> headers) {
            builder.headers(headers);
            return this;
        }

        public RequestBuilder tag(Object tag) {
            builder.tag(tag);
            return this;
        }

        public RequestBuilder postJson(Map<String, String> params) {
            builder.postJson(params);
            return this;
        }

        /**
         * Sends a prebuilt JSON string through the builder's postJson overload. The string is not
         * checked here.
         */
        public RequestBuilder postJsonString(String params) {

            builder.postJson(params);
            return this;
        }

        public RequestBuilder method(String method, RequestBody body) {
            builder.method(method, body);
            return this;
        }

        public HttpCall build() {
            return new HttpCall(this);
        }
    }

}
