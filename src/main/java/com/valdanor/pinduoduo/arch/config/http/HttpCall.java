/*
 * Request abstraction whose implementations deliver an HttpResponse or an IOException through
 * HttpCallback and can be cancelled.
 */
package com.valdanor.pinduoduo.arch.config.http;

import java.io.IOException;

public interface HttpCall<T> {
    interface HttpCallback<T> {
        void onSuccess(HttpResponse<T> response);
        void onFailure(IOException e);
    }
    void enqueue(HttpCallback<T> callback);
    void cancel();
}
