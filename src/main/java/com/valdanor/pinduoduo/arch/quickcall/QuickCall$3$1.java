package com.valdanor.pinduoduo.arch.quickcall;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

import java.io.IOException;

/**
 * Counts bytes as they pass through and reports a running total after each successful write.
 * totalLength is passed through unchanged and may be -1.
 */
class QuickCall$3$1 extends ForwardingSink {
    long bytesWritten = 0L;
    final QuickCall$3 this$1;
    final long val$totalLength;

    QuickCall$3$1(QuickCall$3 this$1, Sink sink, long totalLength) {
        super(sink);
        this.this$1 = this$1;
        this.val$totalLength = totalLength;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        // Counted only after super.write returns, so a failed write is not counted.
        this.bytesWritten += byteCount;
        this.this$1.val$callback.onProgressChanged(this.bytesWritten, this.val$totalLength);
    }
}
