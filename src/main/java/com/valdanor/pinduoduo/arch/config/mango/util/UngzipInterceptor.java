/*
 * Decompresses gzip data in two forms. The interceptor swaps each successful response's body for a
 * wrapper that inflates the underlying stream as it is read. unGzip inflates a byte array already
 * held in memory.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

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

public class UngzipInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        if (response.isSuccessful()) {
            // Error responses keep their raw body. The wrapper carries over the delegate's content
            // type.
            response = response.newBuilder().body(new UngzipBody(response.body())).build();
        }
        return response;
    }

    static class UngzipBody extends ResponseBody {
        private final ResponseBody delegate;

        private BufferedSource source; //lazy

        public UngzipBody(ResponseBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public synchronized BufferedSource source() {
            // Built on the first call and reused. Because the method is synchronized, repeated or
            // concurrent callers share one decompressing buffer over the single delegate stream.
            if (source == null) {
                source = Okio.buffer(new GzipSource(delegate.source()));
            }
            return source;
        }

        // Length after decompression is unknown
        @Override
        public long contentLength() {
            return -1;
        }
    }

    /**
     * Null input returns null. The stream is closed in finally whether reading succeeds or throws.
     */
    public static byte[] unGzip(byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }

        GZIPInputStream gzipInputStream = null;
        try {
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
            return MUtils.read(gzipInputStream);
        } finally {
            IOUtils.closeQuietly(gzipInputStream);
        }
    }
}
