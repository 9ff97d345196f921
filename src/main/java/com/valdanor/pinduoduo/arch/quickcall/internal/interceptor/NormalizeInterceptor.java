package com.valdanor.pinduoduo.arch.quickcall.internal.interceptor;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NormalizeInterceptor implements Interceptor {

    private static final ResponseBody EMPTY_RESPONSE = ResponseBody.create(null, new byte[0]);

    @Override
    public Response intercept(Chain chain) throws IOException {
        // When response.body() or response.headers() is null, the builder is given EMPTY_RESPONSE or
        // Headers.of() instead, so callers above never see those as null.
        Response response = chain.proceed(chain.request());
        Response.Builder builder = response.newBuilder();
        if (response.body() == null) {
            builder.body(EMPTY_RESPONSE);
        }
        if (response.headers() == null) {
            builder.headers(Headers.of());
        }

        return builder.build();
    }
}
