package com.valdanor.pinduoduo.glide.okhttp;

import com.valdanor.basiccomponent.cdn.monitor.ConnectionInfoHolder;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.ai;
import okhttp3.ak;
import okhttp3.j;
import okhttp3.y;

/**
 * 记录请求URL对应的连接信息，并包装成功响应的响应体
 */
class UrlMonitorInterceptor implements ab {

    /**
     * Records the connection description for each URL in the shared map, overwriting earlier
     * entries for the same URL. Any failure while recording is ignored so the request still
     * proceeds.
     */
    @Override
    public ak intercept(ab.a_2 chain) throws IOException {
        ai request = chain.a();
        try {
            // 记录URL对应的连接
            y url = request.b();
            if (url != null) {
                j connection = chain.b();
                if (connection != null) {
                    String connectionDesc = connection.toString();
                    ConnectionInfoHolder.connectionInfoMap.put(url.toString(), connectionDesc);
                }
            }
        } catch (Exception ignore) {
        }

        ak proceed;
        try {
            proceed = chain.a(request);
        } catch (Exception e) {

            throw e;
        }

        // Responses failing d() pass through unwrapped. Otherwise the body is replaced by a
        // ProgressResponseBody built from the request URL and parts of the original response.
        if (!proceed.d()) {
            return proceed;
        }

        return proceed.i()
                .a(new ProgressResponseBody(request.b(), proceed.h(), proceed.c()))
                .a();
    }
}
