/*
 * Gzip-compresses a request body when the request's Options tag enables it, swapping in a
 * streaming wrapper body and adding a Content-Encoding: gzip header. A request passes through
 * unchanged when it has no Options, has gzip disabled, has no body, or already carries any
 * Content-Encoding header; that last check also stops a body from being compressed twice.
 */
package com.valdanor.pinduoduo.arch.quickcall.hera.interceptors;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import com.valdanor.pinduoduo.net_base.hera.model.Options;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originRequest = chain.request();
        Options options = originRequest.tag(Options.class);
        if (options != null && options.isGzipEnabled() && originRequest.body() != null && originRequest.header("Content-Encoding") == null) {
            // Calling method() with the original method keeps the verb and replaces only the body.
            Request.Builder requestBuiler = originRequest.newBuilder().header("Content-Encoding", "gzip").method(originRequest.method(), gzipRequestBody(originRequest.body()));
            return chain.proceed(requestBuiler.build());
        } else {
            return chain.proceed(originRequest);
        }
    }

    private RequestBody gzipRequestBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // The compressed size is unknown until the body is written, so -1 is returned and
                // OkHttp sends the body chunked instead of with a Content-Length.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the deflater and writes the gzip trailer. Without
                // it the receiver would get a truncated stream.
                gzipSink.close();
            }
        };
    }

}
