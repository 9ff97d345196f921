package com.valdanor.pinduoduo.basekit.commonutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lowercase hex digits.
 */
public class MD5Utils {

    public static String digest(String text) {
        return text == null ? null : digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String digest(byte[] data) {
        if (data == null) {
            return null;
        }
        MessageDigest md = newDigest();
        md.update(data);
        return HexUtils.toHex(md.digest());
    }

    /** Reads the stream to its end; the caller closes it. */
    public static String digest(InputStream in) throws IOException {
        MessageDigest md = newDigest();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            md.update(buffer, 0, read);
        }
        return HexUtils.toHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
