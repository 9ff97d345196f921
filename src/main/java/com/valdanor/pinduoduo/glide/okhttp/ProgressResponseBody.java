/*
 * Wraps an OkHttp response body so that bytes read are counted against the declared content
 * length. It logs an error when the body is closed, or a timeout is queried, before all the
 * declared bytes have arrived. source() wraps the delegate's source once and caches the buffered
 * result, so every read goes through the counting wrapper.
 */
package com.valdanor.pinduoduo.glide.okhttp;

import com.valdanor.core.log.Logger2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

class ProgressResponseBody extends ResponseBody {
    private final ResponseBody delegate;

    private BufferedSource bufferedSource;

    private final HttpUrl url;

    /**
     * Snaps to fullLength at end of stream, so a fully read body never triggers the close warning.
     */
    long totalBytesRead = 0;
    long fullLength = 0;

    int fetchIndex;

    ProgressResponseBody(HttpUrl url, ResponseBody delegate, int index) {
        this.url = url;
        this.delegate = delegate;
        this.fetchIndex = index;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public void close() {
        // Example: with a content length of 1000, closing after 600 bytes logs an error. An
        // unknown length of -1 never logs, because the count cannot fall below it.
        if (totalBytesRead < fullLength) {
            Logger2.error("Image.ResponseBody", "ResponseError stream close abnormal, totalBytesRead:%d, fullLength:%d, url:%s", totalBytesRead, fullLength, url.toString());
        }
        // ResponseBody.close() closes source(), which creates the counting wrapper even if nothing
        // was read.
        super.close();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);

                // Re-read from the delegate on every read rather than captured once at
                // construction.
                fullLength = delegate.contentLength();

                // At end of stream the count is forced to the declared length, so a mismatch
                // between the declared and received bytes is not flagged afterwards.
                if (bytesRead == -1) {
                    totalBytesRead = fullLength;
                } else {
                    totalBytesRead += bytesRead;
                }

                return bytesRead;
            }

            @Override
            public Timeout timeout() {
                // This only logs; the timeout returned is the delegate's, unchanged.
                if (totalBytesRead < fullLength) {
                    Logger2.error("Image.ResponseBody", "response read timeout, url:%s, totalBytesRead:%d, fullLength:%d, stackInfo:%s", url.toString(), totalBytesRead, fullLength, com.bumptech.glide.util.StackTraceHelper.getStackInfo());
                }
                return super.timeout();
            }
        };
    }

}
