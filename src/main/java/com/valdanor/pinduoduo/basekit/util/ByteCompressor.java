package com.valdanor.pinduoduo.basekit.util;

public class ByteCompressor {
    /** Gzip; null on failure. */
    public static byte[] compress(byte[] data) {
        return GzipUtils.compress(data);
    }
}
