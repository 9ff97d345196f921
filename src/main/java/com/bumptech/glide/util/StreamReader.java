package com.bumptech.glide.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian header fields from an image stream.
 */
public class StreamReader {
    private final InputStream is;

    public StreamReader(InputStream is) {
        this.is = is;
    }

    /**
     * Two bytes as an unsigned big-endian value; -1 bytes at end of stream give garbage, as the
     * caller only compares against known magic numbers.
     */
    public int getUInt16() throws IOException {
        return (is.read() << 8 & 0xFF00) | (is.read() & 0xFF);
    }

    /**
     * One byte, or -1 at the end of the stream.
     */
    public int getByte() throws IOException {
        return is.read();
    }

    /**
     * Skips up to total bytes and returns how many were skipped.
     */
    public long skip(long total) throws IOException {
        if (total < 0) {
            return 0;
        }
        long toSkip = total;
        while (toSkip > 0) {
            long skipped = is.skip(toSkip);
            if (skipped > 0) {
                toSkip -= skipped;
            } else if (is.read() == -1) {
                break;
            } else {
                toSkip--;
            }
        }
        return total - toSkip;
    }
}
