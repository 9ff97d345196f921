/*
 * Wraps an output stream and reports the running byte count to a listener after each write,
 * against a total fixed at construction.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.IOException;
import java.io.OutputStream;

import com.valdanor.pinduoduo.upload.net.ProgressListener;

class ProgressOutputStream extends OutputStream {

    private final OutputStream out;
    private long totalLength;
    private final ProgressListener listener;
    private long bytesWritten;

    ProgressOutputStream(OutputStream out, ProgressListener listener, long totalLength) {
        this.out = out;
        this.listener = listener;
        this.totalLength = totalLength;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Progress is still reported when out is null, even though nothing is written.
        if (out != null) {
            out.write(b, off, len);
        }

        // A negative total means the length is unknown. The listener then gets -1, -1 and nothing
        // is counted.
        if (totalLength < 0) {
            listener.onProgress(-1, -1);
            return;
        }
        // Adds the smaller of len and b.length. For a 100-byte array written with len 40, the
        // count grows by 40.
        if (len < b.length) {
            bytesWritten += len;
        } else {
            bytesWritten += b.length;
        }

        listener.onProgress(bytesWritten, totalLength);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (out != null) {
            out.write(oneByte);
        }

        if (totalLength < 0) {
            listener.onProgress(-1, -1);
            return;
        }
        bytesWritten++;
        listener.onProgress(bytesWritten, totalLength);
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }
}
