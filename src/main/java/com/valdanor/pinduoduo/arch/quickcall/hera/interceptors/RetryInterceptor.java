/*
 * Repeats a request until it succeeds or until the retry count from its Options tag is used up.
 * Each attempt is recorded in the RequestDetail tag when that tag is present. The first
 * IOException is kept, later ones are attached to it as suppressed, and it is rethrown when
 * retries run out or the body cannot be replayed. Without Options the retry count is 0, so only
 * one attempt is made.
 */
package com.valdanor.pinduoduo.arch.quickcall.hera.interceptors;

import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.UnrepeatableRequestBody;

public class RetryInterceptor implements Interceptor {
    private static final String LOG_TAG = "RetryInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        RequestDetail requestDetail = RequestDetailUtils.getRequestDetailModelFromCall(chain.call());
        int retryCnt = 0;
        if (options != null) {
            retryCnt = options.getRetryCount();
        }
        if (requestDetail != null) {
            requestDetail.retryCount = retryCnt;
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the recorded start
        // time.
        recordStartTime(requestDetail);

        // Countdown copy; retryCnt keeps the configured value already stored in requestDetail.
        int interceptRetry = retryCnt;
        IOException ioe = null;
        int retryIndex = -1;
        // With a retry count of 2, at most three attempts run, with indexes 0, 1 and 2. After the
        // third failure the countdown is 0 and the first exception is thrown.
        do {
            retryIndex++;
            try {
                if (requestDetail != null && requestDetail.retryDetailModels != null) {
                    if (retryIndex == 0) {
                        // The list is cleared only on the first attempt, so it holds just this
                        // call's attempts, in order.
                        requestDetail.retryDetailModels.clear();
                    }
                    RequestDetail.RetryDetailModel retryDetailModel = new RequestDetail.RetryDetailModel(requestDetail.traceId, retryIndex);
                    requestDetail.retryIndex = retryIndex;
                    requestDetail.retryDetailModels.add(retryDetailModel);
                    Logger2.info(LOG_TAG, "addRetryDetailModel retryIndex:%d traceId:%s", retryIndex, requestDetail.traceId);
                }
                // Success returns at once and ends the loop. Exceptions other than IOException
                // escape without any retry.
                return chain.proceed(request);
            } catch (IOException e) {
                if (ioe == null) {
                    ioe = e;
                } else {
                    // addSuppressed exists only from API 19 (KITKAT), so on older devices later
                    // failures are dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ioe.addSuppressed(e);
                    }
                }
                RequestDetail.RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(chain.call());
                if (retryDetailModel != null) {
                    retryDetailModel.errorMessage = e.getMessage();
                }
                Logger2.error(LOG_TAG, "retrycnt:%d", interceptRetry);
                // a request body that cannot be replayed is never retried
                if (interceptRetry <= 0 || request.body() != null && request.body() instanceof UnrepeatableRequestBody) {
                    throw ioe;
                }
                interceptRetry--;
            }
        } while (true);
    }

    private static void recordStartTime(RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.retryInterceptorStartTime = SystemClock.elapsedRealtime();
        }
    }
}
