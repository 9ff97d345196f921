/*
 * Sends event-reporting requests over QuickCall and turns the outcome into an EventResponse for
 * the event library's callback. The request URL and form content come from the EventRequest. Both
 * success and IO failure end in callback2.onResponse, so the caller gets one answer either way.
 */
package com.valdanor.foundation.basekit.event;

import android.arch.core.util.Function;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.functional.optional.Optional;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.QuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.event.net.EventRequest;
import com.valdanor.pinduoduo.event.net.EventResponse;
import com.valdanor.pinduoduo.event.net.HttpCallbacks;

import java.io.IOException;

public class EventHttpSender implements HttpCallbacks {
    private static final String TAG = "e";

    @Override
    public void sendRequest(EventRequest request, HttpCallbacks.Callback2 callback2) {
        // Logs the full URL and body of every request at info level.
        PLog.i(TAG, "Async sending request with url = " + request.getUrl() + " and content = " + request.getContent());

        // Adds the common headers from HttpUtils, posts the content as a form body and enqueues
        // the call, so this method returns before the response arrives.
        QuickCall.ofSDK(request.getUrl()).headers(HttpUtils.buildHeaders())
                .postForm(request.getContent()).build().enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {

                // The status code is unboxed through NullUnboxGuard and passed on with the body
                // string.
                callback2.onResponse(new EventResponse(
                        NullUnboxGuard.intValue(Optional.of(response)
                                .map((Function<Response, Integer>) QuickResponse::code).get()),
                        Optional.of(response)
                                .map((Function<Response<String>, String>) QuickResponse::body).get())
                );
            }

            @Override
            public void onFailure(IOException e) {
                // Transport errors go through the same onResponse path, wrapped as an
                // exception-based EventResponse.
                callback2.onResponse(new EventResponse(e));
            }
        });

    }
}
