/*
 * Throttles an upload body read from a file or a byte array. It writes at most bytesPerSegment
 * bytes, sleeps 100 ms, and repeats until the data runs out. The file path reads through an okio
 * Source and tracks how much of the current segment is already filled. The byte-array path slices
 * the array into segment-sized writes. An interruption during a sleep restores the thread's
 * interrupt flag and surfaces as an InterruptedIOException.
 */
package com.valdanor.pinduoduo.upload.body;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.c_2;

import com.valdanor.core.log.Logger2;

public class SpeedLimitedBody extends RequestBody {
    private MediaType mediaType;
    private File file;
    private byte[] bytes;
    private long bytesTotal;
    private boolean fromFile;

    private long bytesPerSegment;

    public SpeedLimitedBody(MediaType mediaType, File file, long speedLimit) {
        this.mediaType = mediaType;
        this.file = file;
        //为了容易计算，每100ms 发送speedLimit/10 kb
        this.bytesPerSegment = (speedLimit * 1024) / 10;
        this.fromFile = true;
        Logger2.info("GlobalFactory.SpeedLimit", "file speed limit:%d", speedLimit);
    }

    public SpeedLimitedBody(MediaType mediaType, byte[] bytes, long speedLimit) {
        this.mediaType = mediaType;
        this.bytes = bytes;
        this.bytesTotal = bytes.length;
        this.bytesPerSegment = (speedLimit * 1024) / 10;
        this.fromFile = false;
        Logger2.info("GlobalFactory.SpeedLimit", "byte[] speed limit:%d", speedLimit);
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        // Only the byte-array constructor sets bytesTotal, so the file case asks the file for its
        // length on each call.
        return fromFile ? file.length() : bytesTotal;
    }


    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        long realSpeedLimitBytes = bytesPerSegment;
        if (fromFile) {
            Source source = null;
            try {
                source = Okio.a(file);


                long totalBytes = 0;
                long segmentBytes = 0;
                while (true) {

                    // Source.read returns at most the requested count and returns -1 at end of
                    // file. realSpeedLimitBytes therefore caps each read at what the current
                    // segment still allows.
                    long readCount = source.read(sink.b(), realSpeedLimitBytes);

                    if (readCount == -1L) {
                        break;
                    }
                    sink.w();
                    segmentBytes += readCount;
                    totalBytes += readCount;


                    Logger2.debug("GlobalFactory.SpeedLimit", "realSpeedLimitBytes:%d, segmentBytes:%d, total bytes: %d", bytesPerSegment, segmentBytes, totalBytes);
                    realSpeedLimitBytes = bytesPerSegment;
                    // Once the segment is full the thread sleeps; otherwise the next read asks
                    // only for the rest. With 10240 bytes per segment and a read of 8192, the next
                    // request is 2048, after which the segment completes.
                    if (segmentBytes >= bytesPerSegment) {
                        //完成一个循环

                        Logger2.debug("GlobalFactory.SpeedLimit", "finish segment, sleep");
                        segmentBytes = 0;
                        realSpeedLimitBytes = bytesPerSegment;
                        Thread.sleep(100);
                    } else {
                        realSpeedLimitBytes = bytesPerSegment - segmentBytes;
                    }
                }

            } catch (InterruptedException e) {
                Logger2.info("GlobalFactory.SpeedLimit", e.toString());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.toString());
            } finally {
                c_2.a(source);
            }
        } else {
            // Ceiling division: 25000 bytes at 10240 per segment gives 24999 / 10240 + 1 = 3
            // writes of 10240, 10240 and 4520 bytes. Each write is followed by a 100 ms sleep,
            // including the last.
            int loopCount = (int) ((bytesTotal - 1) / realSpeedLimitBytes) + 1;
            int offset = 0;
            for (int loop = 0; loop < loopCount; loop++) {

                try {
                    int currentWriteCount = (int) Math.min(bytesTotal - offset, realSpeedLimitBytes);
                    sink.b().b(bytes, offset, currentWriteCount);
                    sink.w();
                    offset += currentWriteCount;
                    Logger2.debug("GlobalFactory.SpeedLimit", "write bytes:%d, offset:%d, finish segment, sleep", currentWriteCount, offset);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger2.info("GlobalFactory.SpeedLimit", e.toString());
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException(e.toString());
                }
            }
        }
    }


}
