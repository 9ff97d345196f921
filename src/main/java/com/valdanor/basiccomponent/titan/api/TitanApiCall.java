/*
 * Sends one API request over the long link and reports the outcome to a TitanApiCallBack. enqueue
 * first asks ApiNetChannelSelector whether the long link may carry the request. If not, it answers
 * at once through onResponse with a code from mapErrorCode. Otherwise startTitanApi hands the
 * request to the Titan service proxy together with an IPC callback made by buildIpcCallback. That
 * callback fills the timing fields, the shared RequestDetail and the retry flag before it forwards
 * the response, so getters such as canRetry and getSendTs carry results only after it has run.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanApiCall {
    private static final String TAG = "TitanApiCall";

    /**
     * Passed to onFailure when the service answers with a big-body error code; the message carries
     * the api key that the selector has just recorded as a big-body API.
     */
    public static class BigBodyException extends Exception {
        public BigBodyException(String msg) {
            super(msg);
        }
    }

    /**
     * Task id returned by the service proxy; it stays -1 until startTitanApi runs, and a 0 from
     * the proxy is handled as a not-connected result.
     */
    private long taskId = -1;
    /**
     * True until an IPC response arrives; then it is set from the error code and RetryLogicManager
     * when there is no usable response, or from whether the status code counts as a redirect when
     * there is one.
     */
    private boolean retryable = true;
    /**
     * Set once startApi has been called on the proxy, even when that call returned task id 0.
     */
    boolean realStartApi = false;
    /**
     * Long-link send and response timestamps and the send flag are copied from the response's
     * TitanDetailModel; they keep these defaults when the response or its detail is null.
     */
    long sendTs = 0L;
    long respTs = 0L;
    boolean hasSend = false;

    /**
     * Holds this call's own copy of the caller's extension entries; only the TraceId key is read,
     * in startTitanApi.
     */
    private Map<String, String> extensionMaps = new HashMap<>();
    private TitanApiRequest request;
    /**
     * Optional detail object shared with the caller: enqueue records the enqueue time and the
     * channel choice, and the IPC callback adds the experiment model and the long-link timings.
     */
    private RequestDetail netOptInfo;

    /**
     * Used when buildIpcCallback gets a null callback, so the IPC path always has a target; it
     * only logs.
     */
    private TitanApiCallBack defaultCallback = new TitanApiCallBack() {
        @Override
        public void onFailure(TitanApiCall call, Exception e) {
            Logger2.d(TAG, "DEFAULT_CALLBACK onFailure req:%s", call.request);
        }

        @Override
        public void onResponse(TitanApiCall call, int errCode, TitanApiResponse res) {
            Logger2.d(TAG, "DEFAULT_CALLBACK onResponse req:%s", call.request);
        }
    };

    public boolean isRealStartApi() {
        return realStartApi;
    }

    public long getSendTs() {
        return sendTs;
    }

    public long getRespTs() {
        return respTs;
    }

    public boolean isHasSend() {
        return hasSend;
    }

    public TitanApiRequest request() {
        return request;
    }

    public boolean canRetry() {
        return retryable;
    }

    /**
     * A null request is only logged here; enqueue later reports it through onFailure with an
     * InvalidParamException.
     */
    private TitanApiCall(TitanApiRequest request, Map<String, String> extensionMaps, RequestDetail netOptInfo) {
        if (request == null) {
            Logger2.e(TAG, "req param is null.");
        }
        this.request = request;
        this.netOptInfo = netOptInfo;
        // Copies the entries, so later changes to the caller's map do not reach this call; a null
        // map leaves the copy empty.
        this.extensionMaps.putAll(extensionMaps == null ? new HashMap<String, String>() : extensionMaps);
    }

    public static TitanApiCall newCall(TitanApiRequest request) {
        return newCallWithExtensionMaps(request, null, null);
    }

    public static TitanApiCall newCallWithExtensionMaps(TitanApiRequest request, Map<String, String> extensionMaps, RequestDetail netOptInfo) {
        return new TitanApiCall(request, extensionMaps, netOptInfo);
    }

    /**
     * Results come back either synchronously on the calling thread (null request, long link
     * refused, start exception, task id 0) or later through the IPC callback. With a null callback
     * nothing is sent and only a log line is written.
     */
    public void enqueue(TitanApiCallBack titanCallBack) {
        if (titanCallBack == null) {
            Logger2.e(TAG, "callback is null.");
            return;
        }
        if (request == null) {
            Logger2.e(TAG, "request is null.");
            titanCallBack.onFailure(this, new InvalidParamException("request is null"));
            return;
        }
        // Out-parameter that the selector fills with the scene that blocked the long link;
        // mapErrorCode reads it only when the link is refused.
        AtomicInteger canNotUseByScene = new AtomicInteger(0);
        if (ApiNetChannelSelector.getInstance().canUseLongLink(request, canNotUseByScene)) {
            try {
                if (this.netOptInfo != null) {
                    // The enqueue time is recorded on both branches, so the detail shows when the
                    // call entered whichever channel was chosen.
                    this.netOptInfo.enqueueTime = SystemClock.elapsedRealtime();
                    this.netOptInfo.useLongLink = true;
                }
                startTitanApi(request, titanCallBack, extensionMaps);
            } catch (TitanApiException e) {
                // A TitanApiException from the proxy is turned into onFailure rather than thrown
                // to the caller.
                titanCallBack.onFailure(this, e);
            }
        } else {
            if (this.netOptInfo != null) {
                this.netOptInfo.enqueueTime = SystemClock.elapsedRealtime();
                this.netOptInfo.useLongLink = false;
            }
            int canNotUseScene = canNotUseByScene.get();
            // A refused request gets onResponse with a null response, not onFailure, so callers
            // tell it apart by the error code.
            titanCallBack.onResponse(this, mapErrorCode(canNotUseScene), null);
        }
    }

    // Maps the scene that kept the long link from being used to an API error code
    private int mapErrorCode(int originErrorCode) {
        // Several scenes share one code: 4, 5, 6 and 106 all give TITAN_NOT_CONNECTED, and 3 and
        // 100 to 102 all give TITAN_INVALID_URL.
        int errorCode = TitanApiErrorCode.TITAN_SUCCESS.getValue();
        switch (originErrorCode) {
            case 1:
                errorCode = TitanApiErrorCode.TTIAN_DISABLE_BY_LOCAL.getValue();
                break;
            case 2:
                errorCode = TitanApiErrorCode.TITAN_DISABLE_BY_SERVER.getValue();
                break;
            case 3:
                errorCode = TitanApiErrorCode.TITAN_INVALID_URL.getValue();
                break;
            case 4:
            case 5:
            case 6:
                errorCode = TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue();
                break;
            case 7:
                errorCode = TitanApiErrorCode.TITAN_NOT_FOUND_API.getValue();
                break;
            case 8:
                errorCode = TitanApiErrorCode.TITAN_API_NEED_AUTH.getValue();
                break;
            case 9:
                errorCode = TitanApiErrorCode.TITAN_API_ABKEY_MISMATCH.getValue();
                break;
            case 10:
                errorCode = TitanApiErrorCode.TITAN_API_APP_VERSION_MISTMATCH.getValue();
                break;
            case 11:
                errorCode = TitanApiErrorCode.TITAN_FAILED_TOO_MUCH_ON_THIS_API.getValue();
                break;
            case 12:
                errorCode = TitanApiErrorCode.TITAN_UNSUPPORT_HOST.getValue();
                break;
            case 100:
            case 101:
            case 102:
                errorCode = TitanApiErrorCode.TITAN_INVALID_URL.getValue();
                break;
            case 103:
                errorCode = TitanApiErrorCode.TITAN_UNSUPPORT_HOST.getValue();
                break;
            case 104:
                errorCode = TitanApiErrorCode.TITAN_API_HIT_FAST_REJECT.getValue();
                break;
            case 105:
                errorCode = TitanApiErrorCode.TITAN_API_HIT_BLACKLIST.getValue();
                break;
            case 106:
                errorCode = TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue();
                break;
            case 107:
                errorCode = TitanApiErrorCode.TITAN_API_DEBUG_DISABLE.getValue();
                break;
            case 110:
                errorCode = TitanApiErrorCode.TITAN_INTERNAL_EXCEPTION.getValue();
                break;
            case 111:
                errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                break;
            default:
                Logger2.e(TAG, "unsupport scene:%d", originErrorCode);
                // Unlisted scenes are passed on offset by 10000, so scene 50 yields 10050.
                errorCode = originErrorCode + 10000;
                break;
        }
        return errorCode;
    }

    /**
     * Returns the task id the proxy assigned; a missing TraceId entry is sent as an empty string.
     */
    private long startTitanApi(TitanApiRequest req, TitanApiCallBack titanCb, Map<String,String> extensionMaps) throws TitanApiException {
        String traceId = SafeCollections.get(extensionMaps, "TraceId");
        this.taskId = Titan.getServiceProxy().startApi(req, buildIpcCallback(titanCb, this), traceId == null ? "" : traceId);
        realStartApi = true;
        // Task id 0 is handled as not connected: the detail is switched back to useLongLink false
        // and the callback gets TITAN_NOT_CONNECTED with no response.
        if (taskId == 0) {
            Logger2.i(TAG, "sendTaskUseTitanNew taskid = 0");
            if (this.netOptInfo != null) this.netOptInfo.useLongLink = false;
            if (titanCb != null)
                titanCb.onResponse(this, TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue(), null);
        }
        return this.taskId;
    }

    /**
     * The returned Stub receives the service's answer over IPC. Every Throwable inside it,
     * including one thrown by the caller's callback, is caught and logged, so none of them
     * propagates out of onResponse.
     */
    private ITitanApiIPCCallBack buildIpcCallback(TitanApiCallBack titanCb, TitanApiCall call) {
        if (titanCb == null) {
            titanCb = defaultCallback;
            Logger2.d(TAG, "titanCb is null, use default.");
        }
        final TitanApiCallBack finalTitanCb = titanCb;
        TitanApiCall self = this;
        return new ITitanApiIPCCallBack.Stub() {
            @Override
            public void onResponse(int errorCode, String apiKey, TitanApiResponse res, int sendState) throws RemoteException {
                try {
                    // The experiment model and long-link timings go into the shared detail only
                    // when both the response and the detail exist.
                    if (res != null && TitanApiCall.this.netOptInfo != null) {
                        TitanDetailModel netDetail = res.titanDetailModel;
                        String networkOptJson = res.networkOptExpModelJson;
                        if (!TextUtils.isEmpty(networkOptJson)) {
                            TitanApiCall.this.netOptInfo.networkOptExpModel = NetworkOptExpModel.toNetworkOptExpModel(networkOptJson);
                        }
                        if (netDetail != null) {
                            TitanApiCall.this.netOptInfo.longLinkSendTs = netDetail.LL_send_ts;
                            TitanApiCall.this.netOptInfo.longLinkRespTs = netDetail.LL_resp_ts;
                            TitanApiCall.this.netOptInfo.hasSend = netDetail.hasSend;
                        }
                    }
                    if (res != null) {
                        TitanDetailModel netDetail = res.titanDetailModel;
                        if (netDetail != null) {
                            TitanApiCall.this.sendTs = netDetail.LL_send_ts;
                            TitanApiCall.this.respTs = netDetail.LL_resp_ts;
                            TitanApiCall.this.hasSend = netDetail.hasSend;
                        }
                    }
                    // A response flagged invalid becomes null and is then treated like a missing
                    // one, although its timings were already read above.
                    TitanApiResponse response = (res == null || res.isValidResp) ? res : null;
                    // Big-body errors are checked before decompression and end here: the selector
                    // records the api key and the callback gets onFailure instead of onResponse,
                    // leaving retryable unchanged.
                    if (TitanApiErrorCode.isBigBodyErrorCode(errorCode)) {
                        if (!TextUtils.isEmpty(apiKey)) ApiNetChannelSelector.getInstance().putBigBodyApi(apiKey);
                        if (finalTitanCb != null) finalTitanCb.onFailure(call, new BigBodyException("BigBodyApis:" + apiKey));
                        return;
                    }
                    if (response != null) response = decompressResponse(response);
                    // A fast-reject code registers the api key with the selector but still goes on
                    // to a normal onResponse.
                    if(TitanApiErrorCode.isFastRejectErrorCode(errorCode)){
                        Logger2.i(TAG, "url:%s, fast reject:(%d, %s)", request.getUrl(), errorCode, apiKey);
                        ApiNetChannelSelector.getInstance().addFastRejectApi(apiKey);
                    }
                    boolean isPostMethod = "POST".equalsIgnoreCase(request.method);
                    int statusCode = -1;

                    // With no response, a retry needs both a retryable error code and
                    // RetryLogicManager's approval for the send state, URL and POST flag; with a
                    // response, it is allowed only for redirect status codes.
                    if(response == null) {
                        retryable = TitanApiErrorCode.errorCodeCanRetry(errorCode);
                        retryable = retryable && RetryLogicManager.getInstance().canRetry(sendState, request.getUrl(), isPostMethod);
                    } else {
                        retryable = TitanApiErrorCode.isRedirectErrorCode(response.code());
                        statusCode = response.code;
                    }

                    Logger2.i(TAG, "url:%s, taskId:%d, errorCode:%d, statusCode:%d responseisNull:%s isPostMethod:%s sendState:%d",
                            request.getUrl(), taskId, errorCode, statusCode, response == null, isPostMethod, sendState);

                    finalTitanCb.onResponse(self, errorCode, response);
                } catch (Throwable e) {
                    Logger2.e(TAG, "url:%s, Throwable:%s", request.url, Log.getStackTraceString(e));
                }
            }
        };
    }

    /**
     * Rebuilds the response with the same code and headers and the gzip flag cleared, inflating
     * the body first when it was gzip compressed; a response with no body is returned as is.
     */
    private TitanApiResponse decompressResponse(TitanApiResponse response) {
        if (response == null) {
            return null;
        }
        byte[] body = response.getBodyBytes();
        if (body != null) {
            TitanApiResponse.Builder builder = TitanApiResponse.with();
            builder.code(response.getCode()).headers(response.getHeaders()).isGizpCompressed(false);
            if (response.isGizpCompressed) {
                Logger2.i(TAG, "unCompressBodyStart:" + body.length);
                // When decompression yields null, the end log shows 0 and that null becomes the
                // new body.
                byte[] uncompressedBody = GzipUtils.decompress(body);
                Logger2.i(TAG, "unCompressBodyEnd:" + (uncompressedBody != null ? uncompressedBody.length : 0));
                body = uncompressedBody;
            }
            builder.bodyBytes(body);
            response = builder.build();
        }
        return response;
    }

}
