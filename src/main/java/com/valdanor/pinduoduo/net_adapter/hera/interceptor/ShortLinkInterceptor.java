/*
 * Times each request through the rest of the chain and writes the outcome into the call's retry
 * record: URL, status or error code, a handshake cost read from a response header, and the
 * remaining transfer time. Request and response timestamps bracket the proceed call. On an
 * IOException, the record gets a cancel code or a code derived from the exception, and the
 * exception is rethrown unchanged.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.hera.error.NetErrorCode;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ShortLinkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Stays 0 unless a response carries a parsable yak-timeinfo header, so failed requests
        // report zero handshake cost.
        long tcpHandshakeCost = 0;
        long sendApiCost = 0;
        Response realResponse = null;
        Request request = chain.request();
        Options options = request.tag(Options.class);
        RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        RequestDetail.RetryDetailModel retryDetailModel = null;
        if (requestDetail != null) {
            retryDetailModel = requestDetail.getRetryDetailModel();
        }
        String originUrl = request.url().toString();
        // Costs use uptimeMillis, while the request and response stamps use elapsedRealtime, so
        // values from the two clocks must not be compared.
        long startTime = SystemClock.uptimeMillis();
        try {
            markRequestTime(requestDetail);
            realResponse = chain.proceed(request);

            if (realResponse.header("yak-timeinfo") != null) {
                try {
                    // The pattern is a regex matching a literal '|', and the second field is taken
                    // as the handshake cost; for example, "x|35|y" gives 35. A parse failure is
                    // logged and leaves the cost at 0.
                    String[] splits = TextUtils.split(realResponse.header("yak-timeinfo"), "\\|");
                    if (splits != null && splits.length >= 2) {
                        tcpHandshakeCost = Long.parseLong(splits[1]);
                    }
                } catch (Throwable t) {
                    Logger2.error("ShortLinkInterceptor", "yak-timeinfo:%s", SafeCollections.getThrowableString(t));
                }
            }
        } catch (IOException e) {
            sendApiCost = SystemClock.uptimeMillis() - startTime;
            markResponseTime(requestDetail);
            Call call = chain.call();
            // A canceled call gets the fixed code -40501 instead of one mapped from the exception.
            // This branch also requires a RequestDetail.
            if (call != null && call.isCanceled()) {
                if (requestDetail != null && retryDetailModel != null) {
                    retryDetailModel.url = originUrl;
                    retryDetailModel.code = -40501;
                    retryDetailModel.tcpHandshakeCost = tcpHandshakeCost;
                    retryDetailModel.transferCost = (sendApiCost - tcpHandshakeCost);
                }
                Logger2.warn("ShortLinkInterceptor", "url:%s, is canceled", originUrl);
            } else {
                // Wall-clock time used only to log how long the error-code mapping took.
                long errorTranStartTime = System.currentTimeMillis();
                int errorCode = NetErrorCode.getErrorCode(e);
                if (retryDetailModel != null) {
                    retryDetailModel.url = originUrl;
                    retryDetailModel.code = errorCode;
                    retryDetailModel.tcpHandshakeCost = tcpHandshakeCost;
                    retryDetailModel.transferCost = (sendApiCost - retryDetailModel.tcpHandshakeCost);
                }
                Logger2.info("ShortLinkInterceptor", "url:%s trans error code cost:%d", originUrl,
                        (System.currentTimeMillis() - errorTranStartTime));
            }
            // Rethrown so callers see the original exception after it has been recorded.
            throw e;
        }
        // Transfer cost is the total minus the handshake; for example, 120 ms in total with a 35
        // ms handshake gives 85.
        sendApiCost = SystemClock.uptimeMillis() - startTime;
        if (requestDetail != null) {
            if (retryDetailModel != null) {
                retryDetailModel.url = originUrl;
                retryDetailModel.code = realResponse.code();
                retryDetailModel.tcpHandshakeCost = tcpHandshakeCost;
                retryDetailModel.transferCost = (sendApiCost - tcpHandshakeCost);
            }
            // Records the negotiated protocol string, such as "http/1.1" or "h2".
            String appProto = realResponse.protocol().toString();
            SafeCollections.put(requestDetail.stringExtras, "af_SL_app_proto", appProto);
        }
        markResponseTime(requestDetail);
        return realResponse;
    }

    /**
     * Called on both the success and the failure path, so responseTime is set whenever a retry
     * record exists.
     */
    private void markResponseTime(RequestDetail requestDetailModel) {
        if (requestDetailModel != null) {
            RequestDetail.RetryDetailModel retryDetailModel = requestDetailModel.getRetryDetailModel();
            if (retryDetailModel != null) {
                retryDetailModel.responseTime = SystemClock.elapsedRealtime();
            }
        }
    }

    private void markRequestTime(RequestDetail requestDetailModel) {
        if (requestDetailModel != null) {
            RequestDetail.RetryDetailModel retryDetailModel = requestDetailModel.getRetryDetailModel();
            if (retryDetailModel != null) {
                retryDetailModel.requestTime = SystemClock.elapsedRealtime();
            }
        }
    }


}
