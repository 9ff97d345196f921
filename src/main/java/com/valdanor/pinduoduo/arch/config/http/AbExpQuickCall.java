/*
 * Adapts the QuickCall client to the HttpCall interface for experiment fetches. The constructor
 * builds the request once through HttpHelper.newExpCall. enqueue hands that call to QuickCall and
 * turns its two callbacks into HttpCallback ones, and cancel forwards to the same call. An HTTP
 * answer with an error status still reaches onSuccess, so callers must check isSuccessful on the
 * HttpResponse.
 */
package com.valdanor.pinduoduo.arch.config.http;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.IOException;
import java.util.List;

public class AbExpQuickCall implements HttpCall<ABExpWorker.ExpResponse> {
    private static final String TAG = "PinRC.AbExpQuickCall";
    QuickCall quickCall;

    public AbExpQuickCall(Supplier<String> appKeySupplier, List<String> forceUpdateKeys, long expVersion, boolean skipConfigVersion, long configVersion, ConfigEngine.ConfigStores abExpStore) {
        this.quickCall = HttpHelper.newExpCall(appKeySupplier, forceUpdateKeys, expVersion, skipConfigVersion, configVersion, abExpStore);
    }

    @Override
    public void enqueue(HttpCallback<ABExpWorker.ExpResponse> callback) {
        quickCall.enqueue(new QuickCall.Callback<ABExpWorker.ExpResponse>() {
            @Override
            public void onResponse(Response<ABExpWorker.ExpResponse> response) {
                // A null response is reported as a failure, so onSuccess never receives a wrapper
                // built from nothing.
                if (response == null) {
                    callback.onFailure(new IOException("response is null"));
                    return;
                }
                // The body, success flag, raw response and error body are copied one to one;
                // unsuccessful statuses take this path too.
                HttpResponse<ABExpWorker.ExpResponse> httpResponse = new HttpResponse<ABExpWorker.ExpResponse>(response.body(), response.isSuccessful(), response.rawResponse(), response.errorBody());
                callback.onSuccess(httpResponse);
            }

            @Override
            public void onFailure(IOException e) {
                // A null exception is only logged, so in that case the caller's callback gets no
                // call at all.
                if (e == null) {
                    Logger2.error(TAG, "onFailure, exception is null");
                    return;
                }
                callback.onFailure(e);
            }
        });
    }

    @Override
    public void cancel() {
        quickCall.cancel();
        Logger2.info(TAG, "cancel quickCall");
    }
}
