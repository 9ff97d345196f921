package com.android.base.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class QuickMd5Utils {

    /**
     * Quick MD5: hex MD5 over the file length, its first bufferSize bytes and its last bufferSize
     * bytes, so large files are not read whole.
     */
    public static String quickMd5(File file, int bufferSize) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            java.security.MessageDigest digest = Md5Utils.md5();
            long length = raf.length();
            digest.update(String.valueOf(length).getBytes("UTF-8"));
            byte[] buffer = new byte[(int) Math.min(bufferSize, length)];
            raf.readFully(buffer);
            digest.update(buffer);
            if (length > bufferSize) {
                raf.seek(Math.max(bufferSize, length - bufferSize));
                buffer = new byte[(int) (length - raf.getFilePointer())];
                raf.readFully(buffer);
                digest.update(buffer);
            }
            return Md5Utils.hex(digest.digest());
        } finally {
            CloseUtils.closeQuietly(raf);
        }
    }
}
