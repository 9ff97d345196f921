/*
 * Makes sure downstream code gets a non-null body and non-null headers on each response. It
 * rebuilds the response from the chain and puts in an empty body or an empty header set wherever
 * one is missing.
 */
package com.valdanor.pinduoduo.arch.quickcall.hera.interceptors;

import com.valdanor.core.log.Logger2;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NormalizeInterceptor implements Interceptor {
    private final static String LOG_TAG = "NormalizeInterceptor";
    /**
     * One zero-byte body with no media type, created once and given to every response that arrives
     * without a body.
     */
    private final static ResponseBody EMPTY_BODY = ResponseBody.create(null, new byte[0]);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Response.Builder builder = response.newBuilder();
        ResponseBody body = response.body();
        if (body == null) {
            Logger2.warn(LOG_TAG, "fill Empty body,url:%s", request != null ? request.url() : "null");
            builder.body(EMPTY_BODY);
        }
        Headers headers = response.headers();
        if (headers == null) {
            Logger2.warn(LOG_TAG, "fill Empty headers:%s", request != null ? request.url() : "null");
            builder.headers(new Headers.Builder().build());
        }
        // The response is rebuilt even when nothing had to be filled in.
        return builder.build();
    }
}
