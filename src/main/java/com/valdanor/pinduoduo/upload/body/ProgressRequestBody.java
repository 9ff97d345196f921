/*
 * Decorates a request body so that writing it reports progress. Its bytes are routed through a
 * ProgressOutputStream whose total is the body's contentLength.
 */
package com.valdanor.pinduoduo.upload.body;

import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;

import com.valdanor.pinduoduo.upload.net.ProgressListener;

import okhttp3.MediaType;
import okhttp3.RequestBody;

class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private ProgressListener listener;

    ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body == null ? null : body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body == null ? 0 : body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A null body has length 0 and writes nothing. A null listener writes straight to the sink
        // with no progress reporting.
        if (body == null) {
            return;
        }

        if (listener == null) {
            body.writeTo(sink);
            return;
        }

        BufferedSink temp = Okio.buffer(Okio.sink(new ProgressOutputStream(sink.d(), listener, contentLength())));
        body.writeTo(temp);
        // Flushing pushes whatever the okio buffer still holds through the progress stream before
        // writeTo returns.
        temp.flush();
    }
}
