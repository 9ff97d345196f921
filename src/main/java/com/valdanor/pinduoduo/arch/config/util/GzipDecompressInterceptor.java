/*
 * Wraps each successful HTTP response body so that reading it yields gzip-decoded bytes, and
 * offers gunzip for decoding a byte array in memory. Unsuccessful responses pass through
 * unchanged.
 */
package com.valdanor.pinduoduo.arch.config.util;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GzipDecompressInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.isSuccessful()) {
            return response.newBuilder().body(new GzipResponseBody(response.body()))
                    .build();
        } else {
            return response;
        }
    }

    /**
     * Returns null for null input and throws IOException for data that is not valid gzip; the
     * stream is closed on every path.
     */
    public static byte[] gunzip(byte[] input) throws IOException {
        if (input == null) return null;
        GZIPInputStream gzipInputStream = null;
        try {
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(input));
            return MUtils.readAllBytes(gzipInputStream);
        } finally {
            IOUtils.closeQuietly(gzipInputStream);
        }
    }

    /**
     * Decodes lazily: the wrapped source is read through okio's GzipSource only when the body is
     * consumed.
     */
    static class GzipResponseBody extends ResponseBody {

        private final ResponseBody wrappedBody;

        private BufferedSource bufferedSource;

        public GzipResponseBody(ResponseBody wrappedBody) {
            this.wrappedBody = wrappedBody;
        }

        @Override
        public MediaType contentType() {
            return wrappedBody.contentType();
        }

        @Override
        public long contentLength() {
            // gzip mode length is unknown
            return -1;
        }

        @Override
        public synchronized BufferedSource source() {
            // Built once and reused, so repeated source() calls share one decoded stream;
            // synchronized so concurrent first calls cannot build two.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new GzipSource(wrappedBody.source()));
            }
            return bufferedSource;
        }
    }
}
