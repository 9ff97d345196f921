/*
 * Network interceptor that stores each request URL's connection description in the shared
 * ConnectionInfoHolder map, then proceeds with the request. Exceptions while recording are
 * swallowed so they do not fail the request, and a repeated URL overwrites its earlier entry.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.valdanor.basiccomponent.cdn.monitor.ConnectionInfoHolder;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 记录请求URL对应的连接信息，并包装成功响应的响应体
 */
class UrlMonitorInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        try {
            // 记录URL对应的连接
            HttpUrl url = request.url();
            if (url != null) {
                Connection connection = chain.connection();
                if (connection != null) {
                    String connectionDesc = connection.toString();
                    ConnectionInfoHolder.connectionInfoMap.put(url.toString(), connectionDesc);
                }
            }
        } catch (Exception ignore) {
        }

        Response proceed;
        try {
            proceed = chain.proceed(request);
        } catch (Exception e) {

            throw e;
        }

        // Responses failing isSuccessful() pass through unwrapped. Otherwise the body is replaced by a
        // ProgressResponseBody built from the request URL and parts of the original response.
        if (!proceed.isSuccessful()) {
            return proceed;
        }

        // The new body is given the request URL, the original body and the status code; the other
        // response fields come over unchanged through newBuilder.
        return proceed.newBuilder()
                .body(new ProgressResponseBody(request.url(), proceed.body(), proceed.code()))
                .build();
    }
}
