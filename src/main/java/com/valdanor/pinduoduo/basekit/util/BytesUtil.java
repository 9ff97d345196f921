package com.valdanor.pinduoduo.basekit.util;

public class BytesUtil {
    /**
     * Unzips gzip data; anything else (an empty array included) is returned as it is.
     */
    public static byte[] decode(byte[] data) {
        if (!GzipUtils.isGzip(data)) {
            return data;
        }
        byte[] plain = GzipUtils.decompress(data);
        return plain != null ? plain : data;
    }
}
