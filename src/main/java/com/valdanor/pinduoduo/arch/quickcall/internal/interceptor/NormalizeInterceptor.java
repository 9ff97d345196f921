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
        // When response.h() or response.g() is null, the builder is given EMPTY_RESPONSE or
        // Headers.a() instead, so callers above never see those as null.
        Response response = chain.proceed(chain.request());
        Response.Builder builder = response.i();
        if (response.h() == null) {
            builder.a(EMPTY_RESPONSE);
        }
        if (response.g() == null) {
            builder.a(Headers.a());
        }

        return builder.a();
    }
}
