/*
 * Turns OkHttp calls into typed Response objects, either synchronously or asynchronously, and
 * records timing and result codes for monitoring. The asynchronous paths race the network callback
 * against an optional handler timeout, or against a per-call guard held by a FastWebTimingModel,
 * using a compare-and-set flag, so that only the first outcome reaches the caller's callback.
 * Later outcomes are only logged or reported. Bodies are read by parseResponse, whose target type
 * comes from the callback's generic argument via resolveCallbackType. The RequestDetail-based
 * paths first offer the response to QuickCallBizLogic. The static record helpers write timestamps
 * and codes into a RequestDetail and pass it to QuickCallBizLogic.qcRequestEnd.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebTimingModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.utils.ErrorMessageUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickClient {
    private static final String TAG = "QuickClient";
    /**
     * Used only by parseResponse, for any target type that is not String, JSONObject, JSONArray,
     * byte[], Void or a raw OkHttp type.
     */
    private final Gson gson;


    QuickClient(Gson gson) {
        this.gson = gson;
    }


    /**
     * Starts the call asynchronously and delivers one result to the callback. The timeout
     * runnable, onFailure and onResponse each try to flip finished from false to true, and only
     * the winner calls finalCallback. A timeout of zero or less schedules nothing. Example: with
     * timeout 3000 and a reply after 5000 ms, the runnable wins at 3000 and onFailure gets an
     * IOException naming 3000ms. The late onResponse then only closes the body and records -41601.
     */
    public <T> void enqueueWithTimeout(final Call call, final QuickCall quickCall, boolean withReport, final QuickCall.Callback<T> callback, final PddHandler handler, final long timeout, RequestDetail requestDetail) {
        markRequestStart(requestDetail);
        // With withReport, the callback is wrapped in MainThreadCallback together with
        // requestDetail. Without it, the branches below call recordFinish themselves after
        // delivering.
        final QuickCall.Callback<T> finalCallback = withReport ? new QuickCall.MainThreadCallback<>(callback, requestDetail) : callback;
        final AtomicBoolean finished = new AtomicBoolean(false);
        // A one-slot array, because the anonymous callbacks need the runnable but cannot capture a
        // local variable that is assigned inside the if.
        final Runnable runnables[] = new Runnable[]{null};
        if (timeout > 0) {
            runnables[0] = new Runnable() {
                @Override
                public void run() {
                    if (finished.compareAndSet(false, true)) {
                        // Sets the flag that the processResponse branches in this class check
                        // before running biz logic.
                        quickCall.setHasTimeout(true);
                        Logger2.warn(TAG, "timeout in quickcall timeout:" + timeout + "ms");
                        IOException e = new IOException("timeout in quickcall timeout:" + timeout + "ms");
                        finalCallback.onFailure(e);
                    }
                }
            };
            // Removed by whichever network callback wins, so it cannot fire after a result has
            // been delivered.
            handler.postDelayed("requestTimeout", runnables[0], timeout);
        }

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (finished.compareAndSet(false, true)) {

                    // Null when timeout was zero or negative, so there is nothing to cancel.
                    if (runnables[0] != null) {
                        handler.removeCallbacks(runnables[0]);
                    }
                    // Records -1 as the code on this network-failure path, with the exception's
                    // text as the message.
                    recordRequestEnd(requestDetail, -1, ErrorMessageUtils.getErrorMessage(e));

                    finalCallback.onFailure(e);
                    if (!withReport) {
                        recordFinish(requestDetail);
                    }
                } else {
                    // The timeout already delivered a result: the late failure is still recorded,
                    // with code -41601, but the callback is not called again.
                    recordRequestEnd(requestDetail, -41601, ErrorMessageUtils.getErrorMessage(e));
                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger2.warn(TAG, "ignore this onFailure:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!withReport) {
                        recordFinish(requestDetail);
                    }
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                if (finished.compareAndSet(false, true)) {

                    if (runnables[0] != null) {
                        handler.removeCallbacks(runnables[0]);
                    }
                    // Resolved from the caller's callback rather than from finalCallback, since
                    // resolveCallbackType reads the generic interfaces of the exact class it is
                    // given.
                    Type type = resolveCallbackType(callback);
                    Response<T> okResponse = null;
                    IOException exception = null;

                    boolean needReturn = false;
                    try {
                        // withReport is passed as protectReadOnMain, so only wrapped callbacks get
                        // the body pulled in on this thread before parsing.
                        drainBody(response, withReport);
                        // canonicalize converts Class types into Gson's own Type forms. For
                        // byte[].class this gives an array type whose toString is byte[], the form
                        // parseResponse tests for.
                        type = $Gson$Types.canonicalize(type);
                        try {
                            if (!quickCall.getHasTimeout()) {
                                // Biz logic may return a finished Response, return null to fall
                                // through to parseResponse below, or throw NeedReturnException to
                                // stop delivery.
                                okResponse = QuickCallBizLogic.getInstance().processResponse(response, type, quickCall);
                            } else {
                                Logger2.info(TAG, "async timeout  ignore processResponse");
                            }
                        } catch (NeedReturnException needReturnException) {
                            String url = "";
                            if (response != null && response.request() != null && response.request().url() != null) {
                                url = response.request().url().toString();
                            }
                            Logger2.info(TAG, "hit NeedReturnException:%s,url:%s ,return", needReturnException.getMessage(), url);
                            needReturn = true;
                        }


                        // On NeedReturnException neither callback method is invoked. The request
                        // end is recorded only when the optApiMonitorAb flag is on and a
                        // RequestDetail exists.
                        if (needReturn) {
                            if (RequestDetailUtils.optApiMonitorAb.getFlag() && requestDetail != null) {
                                requestDetail.hitNeedReturn = true;
                                recordRequestEnd(requestDetail, response != null ? response.code() : -1, "");
                            }

                            return;
                        }

                        // Fall back to plain parsing when the biz logic produced no response.
                        long processStart = SystemClock.elapsedRealtime();
                        // parseCost times only this fallback parse; when biz logic already
                        // produced okResponse, parseCost is left untouched.
                        if (okResponse == null) {
                            okResponse = parseResponse(response, type);
                            if (requestDetail != null) {
                                requestDetail.parseCost = SystemClock.elapsedRealtime() - processStart;
                            }
                        }
                    } catch (IOException e) {
                        exception = e;
                    }
                    if (okResponse != null) {

                        recordResponse(requestDetail, okResponse.code(), "", okResponse);

                        finalCallback.onResponse(okResponse);
                        if (!withReport) {
                            recordFinish(requestDetail);
                        }
                    } else {
                        // okResponse is null here only when processResponse or parseResponse threw
                        // an IOException, because parseResponse never returns null. So exception
                        // holds the cause handed to onFailure, recorded with code -41500.
                        recordRequestEnd(requestDetail, -41500, ErrorMessageUtils.getErrorMessage(exception));

                        finalCallback.onFailure(exception);
                        if (!withReport) {
                            recordFinish(requestDetail);
                        }
                    }

                } else {
                    // The timeout won first: the response is still recorded, with code -41601, and
                    // its body is closed because no caller will read it.
                    recordRequestEnd(requestDetail, -41601, "");
                    closeResponse(response);

                    if (call != null && call.request() != null && call.request().url() != null) {
                        Logger2.warn(TAG, "ignore this onResponse:%s,because has Timeout", call.request().url().toString());
                    }
                    if (!withReport) {
                        recordFinish(requestDetail);
                    }
                }
            }
        });

    }

    /**
     * Asynchronous variant with no RequestDetail and no timeout. Biz logic is skipped and the body
     * always goes through parseResponse. Timing goes to the FastWebTimingModel tied to the call,
     * when one exists. Delivery is decided by that model's callbackGuard; with no model, a fresh
     * AtomicBoolean always allows delivery.
     */
    public <T> void enqueueWithReport(final Call call, boolean withReport, final QuickCall.Callback<T> callback) {
        final QuickCall.Callback<T> wrapped = withReport ? new QuickCall.MainThreadCallback<>(callback, null) : callback;
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                FastWebTimingModel fastWebDetailModel = FastWebRequestMonitor.getFastWebDetailModel(call);
                AtomicBoolean reported = new AtomicBoolean(false);
                if (fastWebDetailModel != null) {
                    fastWebDetailModel.endTime = SystemClock.elapsedRealtime();
                    fastWebDetailModel.errorMsg = e != null ? e.getMessage() : "";
                    reported = fastWebDetailModel.callbackGuard;
                }
                // A loser of the guard still reports the model, with callbackDelivered set to
                // false, but sends nothing to the callback.
                if (reported.compareAndSet(false, true)) {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.callbackDelivered = true;
                        FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                    }
                    wrapped.onFailure(e);
                } else {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.callbackDelivered = false;
                        FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                    }
                }

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Type type = resolveCallbackType(callback);
                Response<T> okResponse = null;
                IOException exception = null;

                try {
                    drainBody(response, withReport);
                    type = $Gson$Types.canonicalize(type);
                    okResponse = parseResponse(response, type);
                } catch (IOException e) {
                    exception = e;
                }

                FastWebTimingModel fastWebDetailModel = FastWebRequestMonitor.getFastWebDetailModel(call);
                AtomicBoolean reported = new AtomicBoolean(false);
                if (okResponse != null) {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.endTime = SystemClock.elapsedRealtime();
                        fastWebDetailModel.responseCode = okResponse.code();
                        reported = fastWebDetailModel.callbackGuard;
                        // Puts the model into the response extras, so the receiver can read it
                        // back through getFastWebDetailModel.
                        okResponse.fillFastWebDetailModel(fastWebDetailModel);

                    }
                    if (reported.compareAndSet(false, true)) {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.callbackDelivered = true;
                            FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                        }
                        wrapped.onResponse(okResponse);
                    } else {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.callbackDelivered = false;
                            FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                        }
                        // The response was not delivered, so its raw body is closed here.
                        closeResponse(okResponse.rawResponse());
                    }
                } else {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.endTime = SystemClock.elapsedRealtime();
                        fastWebDetailModel.errorMsg = exception != null ? exception.getMessage() : "";
                        reported = fastWebDetailModel.callbackGuard;
                    }
                    if (reported.compareAndSet(false, true)) {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.callbackDelivered = true;
                            FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                        }
                        wrapped.onFailure(exception);
                    } else {
                        if (fastWebDetailModel != null) {
                            fastWebDetailModel.callbackDelivered = false;
                            FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                        }
                    }

                }
            }
        });
    }

    /**
     * Closes the body of a response that will not be delivered. Any Throwable, including one
     * raised while logging, is logged and swallowed so the network callback thread ends normally.
     */
    private void closeResponse(okhttp3.Response response) {
        try {
            if (response != null && response.body() != null) {
                response.body().close();
                if (response.request() != null) {
                    Logger2.warn(TAG, "safeClose:%s", response.request().url());
                }
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "safeClose:%s", e.getMessage());
        }
    }

    /**
     * Synchronous counterpart of enqueueWithTimeout. It runs the call on the current thread, lets
     * biz logic handle the response unless the QuickCall has timed out, and otherwise parses the
     * response here. An IOException from call.execute or parseResponse reaches the caller with no
     * end recorded. On success, recordResponse and recordFinish both run before returning.
     */
    public <T> Response<T> execute(Call call, Type type, QuickCall quickCall, RequestDetail requestDetail) throws IOException {
        markRequestStart(requestDetail);
        okhttp3.Response response = call.execute();
        Response<T> okResponse = null;

        try {
            if (!quickCall.getHasTimeout()) {
                okResponse = QuickCallBizLogic.getInstance().processResponse(response, type, quickCall);
            } else {
                Logger2.info(TAG, " hasTimeout ignore processResponse");
            }
        } catch (NeedReturnException needReturnException) {
            String url = "";
            if (response != null && response.request() != null && response.request().url() != null) {
                url = response.request().url().toString();
            }
            Logger2.error(TAG, " execute hit NeedReturnException:%s,url:%s", needReturnException.getMessage(), url);

        }

        // Fall back to plain parsing when the biz logic produced no response.
        if (okResponse == null) {
            long processStart = SystemClock.elapsedRealtime();
            okResponse = parseResponse(response, type);
            if (requestDetail != null) {
                requestDetail.parseCost = SystemClock.elapsedRealtime() - processStart;
            }

            // parseResponse never returns null, so the recorded code is the HTTP status.
            recordResponse(requestDetail, okResponse != null ? okResponse.code() : 0, "", okResponse);
            recordFinish(requestDetail);
            return okResponse;
        } else {
            recordResponse(requestDetail, okResponse.code(), "", okResponse);
            recordFinish(requestDetail);
            return okResponse;
        }

    }

    /**
     * Times the synchronous call in its FastWebTimingModel and reports it on both success and
     * IOException, rethrowing the exception after the report. Biz logic and RequestDetail play no
     * part.
     */
    public <T> Response<T> executeWithReport(Call call, Type type) throws IOException {
        FastWebTimingModel fastWebDetailModel = FastWebRequestMonitor.getFastWebDetailModel(call);
        if (fastWebDetailModel != null) {
            fastWebDetailModel.startTime = SystemClock.elapsedRealtime();
        }
        try {
            okhttp3.Response response = call.execute();
            Response<T> okResponse = parseResponse(response, type);
            if (fastWebDetailModel != null) {
                fastWebDetailModel.endTime = SystemClock.elapsedRealtime();
                fastWebDetailModel.responseCode = okResponse != null ? okResponse.code() : -1;
                if (okResponse != null) {
                    okResponse.fillFastWebDetailModel(fastWebDetailModel);
                }
                FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
            }
            return okResponse;
        } catch (IOException e) {
            if (fastWebDetailModel != null) {
                fastWebDetailModel.endTime = SystemClock.elapsedRealtime();
                fastWebDetailModel.errorMsg = e.getMessage();
                FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
            }
            throw e;
        }

    }


    /**
     * elapsedRealtime counts from boot and is monotonic, so durations measured from it do not
     * shift when the wall clock changes. Only a primary request also copies the start into
     * primaryStartTime.
     */
    public static void markRequestStart(RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.startTime = SystemClock.elapsedRealtime();
            if (requestDetail.isPrimary) {
                requestDetail.primaryStartTime = requestDetail.startTime;
            }
        }
    }

    /**
     * Builds a Response from the raw body according to type. Unless the caller asked for
     * ResponseBody or okhttp3.Response, the returned response carries a NoContentResponseBody in
     * place of the raw body, so the stream is consumed only here. A non-2xx status stores the body
     * text as errorBodyText and leaves body null. Status 204 or 205, or type Void, also gives a
     * null body. String keeps the text, JSONObject and JSONArray parse it, and any other type goes
     * to Gson. Example: a 200 reply with type User yields gson.fromJson(content, User).
     */
    public Response parseResponse(okhttp3.Response rawResponse, Type type) throws IOException {
        // This check sits before the try, so the IllegalArgumentException reaches the caller
        // unwrapped.
        if (type == Response.class)
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        okhttp3.Response response = rawResponse;
        Object body = null;
        String errorBodyText = null;
        Map<String, Object> extras = new HashMap<>();

        try {
            ResponseBody rawBody = response.body();

            if (type != ResponseBody.class && type != okhttp3.Response.class) {
                response = response
                        .newBuilder()
                        .body(new QuickCall.NoContentResponseBody(rawBody.contentType(), rawBody.contentLength()))
                        .build();
            }
            if (!response.isSuccessful()) {
                // Error responses keep only the text; body stays null even when type is
                // ResponseBody.
                errorBodyText = rawBody.string();

            } else {
                if (type == ResponseBody.class) {
                    body = rawBody;
                } else if (type == okhttp3.Response.class) {
                    body = response;
                } else {
                    if (type != null && "byte[]".equals(type.toString())) {
                        body = rawBody.bytes();
                    } else if ( response.code() == 204 || response.code() == 205 || type == Void.class) {
                        // Closed here because nothing will read this body.
                        rawBody.close();
                        body = null;
                    } else {
                        String content = rawBody.string();
                        body = content;
                        if (type != String.class) {
                            if (type == JSONObject.class) {
                                body = new JSONObject(content);
                            } else if (type == JSONArray.class) {
                                body = new JSONArray(content);
                            } else {
                                body = gson.fromJson(content, type);
                            }
                        }
                    }
                }
            }

        } catch (RuntimeException | JSONException e) {
            // Parse errors, such as Gson's JsonSyntaxException or org.json's JSONException, become
            // IOExceptions, which callers treat as a failed request.
            throw new IOException(e);
        }
        // errorData and metaInfo are null, and extras starts empty, ready for
        // fillFastWebDetailModel.
        return new Response(response, body, errorBodyText, null, extras, null);
    }


    /**
     * Reads T from the interfaces declared by the callback's own class, so an anonymous new
     * QuickCall.Callback<User>(){...} gives User. A null callback, a lambda, or a class that
     * inherits Callback from a superclass yields Object.class.
     */
    public static Type resolveCallbackType(QuickCall.Callback callback) {
        // 反射解析 callback 的 泛型 T
        if (callback != null) {
            for (Type type : callback.getClass().getGenericInterfaces()) {
                if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    if (pt.getRawType() == QuickCall.Callback.class) {
                        return pt.getActualTypeArguments()[0];
                    }
                }
            }
        }
        return Object.class;
    }

    /**
     * Reads the whole body through a peeked copy when protectReadOnMain is set.
     */
    private static void drainBody(okhttp3.Response response, boolean protectReadOnMain) {
        // The peeked string is discarded; only the read itself matters. Any failure is logged and
        // ignored, so parsing still runs.
        if (protectReadOnMain && response != null) {
            try {
                ResponseBody peekBody = response.peekBody(Long.MAX_VALUE);
                peekBody.string();
            } catch (Throwable e) {
                Logger2.error(TAG, "protectReadOnMain:%s", e.getMessage());
            }
        }

    }


    /**
     * Used for outcomes other than a delivered response: failures, late results after a timeout,
     * and need-return stops. The code and message go to the primary or the secondary fields
     * depending on isPrimary. Unlike recordFinish, it calls qcRequestEnd for every non-null
     * detail.
     */
    private static void recordRequestEnd(RequestDetail requestDetail, int result, String errorMsg) {
        if (requestDetail != null) {
            requestDetail.responseTime = SystemClock.elapsedRealtime();
            requestDetail.finalResponseTime = SystemClock.elapsedRealtime();
            requestDetail.finalErrorMsg = requestDetail.resultErrorMsg;
            requestDetail.finalCode = result;
            requestDetail.responseCode = result;
            if (requestDetail.isPrimary) {
                requestDetail.resultCode = result;
                requestDetail.resultErrorMsg = errorMsg;
            } else {
                requestDetail.secondaryResultCode = result;
                requestDetail.secondaryErrorMsg = errorMsg;
            }
            requestDetail.callbackTime = SystemClock.elapsedRealtime();
            requestDetail.finishTime = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().qcRequestEnd(requestDetail.requestKey, requestDetail);
        }

    }

    /**
     * Writes the result without notifying QuickCallBizLogic, so callers pair it with recordFinish.
     * The final* fields follow only a primary request, and callbackTime is set only when the
     * detail is primary or needs reporting.
     */
    public static void recordResponse(RequestDetail requestDetail, int result, String errorMsg, Response response) {
        if (requestDetail != null) {
            requestDetail.responseTime = SystemClock.elapsedRealtime();
            requestDetail.resultCode = result;
            requestDetail.responseCode = result;
            requestDetail.resultErrorMsg = errorMsg;
            if (requestDetail.isPrimary) {
                requestDetail.finalResponseTime = requestDetail.responseTime;
                requestDetail.finalCode = requestDetail.resultCode;
                requestDetail.finalErrorMsg = requestDetail.resultErrorMsg;
            }
            if (requestDetail.isPrimary || requestDetail.needReport) {
                requestDetail.callbackTime = SystemClock.elapsedRealtime();
            }

        }

    }

    /**
     * A secondary request that does not need reporting is neither timed nor passed to
     * qcRequestEnd.
     */
    public static void recordFinish(RequestDetail requestDetail) {
        if (requestDetail != null && (requestDetail.isPrimary || requestDetail.needReport)) {
            requestDetail.finishTime = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().qcRequestEnd(requestDetail.requestKey, requestDetail);
        }

    }

}
