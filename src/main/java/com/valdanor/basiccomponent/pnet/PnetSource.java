/*
 * Lets one thread read a response body that native callbacks deliver piece by piece. receive
 * stages bytes in writeBuffer, then, under the object's monitor, moves them into readBuffer and
 * wakes readers. read waits on the same monitor until it sees data, the end of the stream, an
 * error from setError, a close or the timeout. The closed, finished and error fields are changed
 * only while holding that monitor.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.core.log.Logger2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okio.AsyncTimeout;
import okio.Buffer;
import okio.Source;
import okio.Timeout;

public final class PnetSource implements Source {
    /**
     * Always true, so receive skips its holdsLock check.
     */
    private static final boolean assertionsOff = true;

    boolean closed;

    private final Buffer writeBuffer = new Buffer();
    private final Buffer readBuffer = new Buffer();

    /**
     * Adds a notifyAll to the logging timedOut, so a reader waiting in awaitData wakes up and
     * exit() reports the timeout.
     */
    PnetAsyncTimeout asyncTimeout = new PnetAsyncTimeout() {
        @Override
        protected void timedOut() {
            super.timedOut();
            // wake a reader blocked in awaitData() so read() can report the timeout
            synchronized (PnetSource.this) {
                PnetSource.this.notifyAll();
            }
        }
    };
    /**
     * Stays -1 until TaskManager stores the thread running the profile onResponse callback; read
     * throws when called on that thread.
     */
    private long readThreadId = -1;

    public PnetSource() {
        // read calls enter() on every loop pass, so each wait gets its own 10-second window:
        // chunks arriving every 5 seconds never time out, but a 10-second gap does.
        asyncTimeout.timeout(10, TimeUnit.SECONDS);
    }

    public void setCallbackThreadId(long id) {
        this.readThreadId = id;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        }
        if (readThreadId == Thread.currentThread().getId()) {
            throw new IllegalStateException("read action can not support in callback thread");
        }

        while (true) {
            synchronized (this) {
                asyncTimeout.enter();
                try {
                    if (error != null) {
                        Logger2.error("PNetSource", "throw ioException:%s", error.toString());
                        // Checked before buffered data, so once an error is set, unread bytes are
                        // no longer returned.
                        throw error;
                    }
                    if (closed) {
                        throw new PnetException(-75003, "stream closed");
                    }
                    if (readBuffer.size() > 0) {
                        // Returns at most what is buffered: with 100 bytes buffered and byteCount
                        // 8192, it returns 100.
                        return readBuffer.read(sink, Math.min(byteCount, readBuffer.size()));
                    }
                    if (finished) {
                        // End of stream is reported only after the buffer has been drained.
                        return -1;
                    }

                    // block until new data, an error or close wakes this reader up
                    awaitData();
                } finally {
                    // Throwing from finally replaces any return value or exception from the try
                    // block whenever the timeout fired.
                    if (asyncTimeout.exit()) {
                        Logger2.error("PNetSource", "finally:timeout");
                        throw new PnetException(-75004, "PnetSource read timeout");
                    }
                }
            }
        }
    }

    PnetException error;

    /**
     * The caller must hold the monitor; an interrupt is restored on the thread and turned into
     * InterruptedIOException.
     */
    void awaitData() throws InterruptedIOException {
        try {
            this.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    void setError(PnetException error) {
        synchronized (this) {
            this.error = error;
            notifyAll();
        }
    }

    boolean finished;
    /**
     * size is only checked against zero, and the whole body array is staged. After a call with
     * finished set to true, every further call throws.
     */
    void receive(byte[] body, long size, boolean finished) throws IOException {
        if (!assertionsOff && Thread.holdsLock(this)) {
            throw new AssertionError();
        }

        try {
            if (body != null && size != 0) {
                writeBuffer.write(body);
            }
            synchronized (PnetSource.this) {
                if (this.finished) {
                    throw new IOException("has finished not allow fill data!");
                }
                this.finished = finished;
                if (closed) {
                    writeBuffer.clear();
                } else {
                    // Readers wait only while readBuffer is empty, so a notify is needed only when
                    // it was empty or the stream has just finished.
                    boolean needsNotify = readBuffer.size() == 0l;
                    readBuffer.writeAll(writeBuffer);
                    if (needsNotify || finished) {
                        notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            Logger2.error("PNetSource", "receive e:" + e.getMessage());
            throw e;
        }
    }

    @Override
    public Timeout timeout() {
        return asyncTimeout;
    }

    @Override
    public void close() throws IOException {
        // Buffered data is dropped and waiting readers wake to the closed exception, unless an
        // error was set earlier, since read checks that first.
        synchronized (this) {
            closed = true;
            readBuffer.clear();
            notifyAll();
        }
    }

    public static class PnetAsyncTimeout extends AsyncTimeout {
        @Override
        protected void timedOut() {
            Logger2.error("PNetSource", "PNetAsyncTimeout read Timeout");
        }
    }
}
