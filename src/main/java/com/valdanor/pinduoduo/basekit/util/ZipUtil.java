package com.valdanor.pinduoduo.basekit.util;

public class ZipUtil {
    /** Gzip; null on failure. */
    public static byte[] zip(byte[] data) {
        return GzipUtils.compress(data);
    }
}
