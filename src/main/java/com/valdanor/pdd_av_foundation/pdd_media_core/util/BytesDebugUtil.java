/*
 * Formats the first 20 bytes of an array as decimal values separated by spaces.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

public class BytesDebugUtil {
    public static void logHead(byte[] data, String prefix) {
        int count = 20;
        // Because of <=, an array of exactly 20 bytes is skipped too.
        if (data == null || data.length <= count) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append(data[i]).append(" ");
        }
    }
}
