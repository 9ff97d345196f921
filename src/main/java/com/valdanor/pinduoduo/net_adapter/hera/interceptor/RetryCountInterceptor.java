/*
 * Counts attempts on the call's retry record. Every pass increments attemptCount, and each pass
 * after the first counts as a retry unless retries are ignored. A retry that comes after the
 * request was already sent is flagged.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryCountInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestDetail.RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(chain.call());
        if (retryDetailModel != null) {
            // attemptCount still holds the value from before this pass, so the first pass (0) is
            // never a retry. For example, the third pass sees 2.
            if (retryDetailModel.attemptCount > 0 && !retryDetailModel.ignoreRetry) {
                retryDetailModel.retryCount += 1;
                if (retryDetailModel.sentTime > 0) {
                    retryDetailModel.retriedAfterSent = true;
                    Logger2.info("OkHttpRetryCountInterceptor", "traceId:%s sent and retry", retryDetailModel.traceId);
                }
            }
            retryDetailModel.attemptCount += 1;
        }
        return chain.proceed(request);
    }
}
