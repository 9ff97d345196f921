/*
 * Wraps a file sink so each write, once passed through, adds its byte count to a running total and
 * reports that total with the expected length to the download's callback.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

class ProgressCountingSink extends ForwardingSink {
    long bytesWritten = 0L;
    final FileDownloadCallback downloadCallback;
    final long totalLength;

    ProgressCountingSink(FileDownloadCallback downloadCallback, Sink sink, long totalLength) {
        super(sink);
        this.downloadCallback = downloadCallback;
        this.totalLength = totalLength;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        // Counted only after the underlying write succeeds.
        this.bytesWritten += byteCount;
        this.downloadCallback.callback.onProgressChanged(this.bytesWritten, this.totalLength);
    }
}
