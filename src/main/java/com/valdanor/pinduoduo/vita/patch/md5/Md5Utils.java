/*
 * Computes MD5 digests of strings, byte arrays, streams and files and renders each 16-byte digest
 * as 32 hex digits, uppercase by default and lowercase from md5LowerCase and fileMd5. Streams are
 * read in 1024-byte chunks; files are opened, hashed and closed here.
 */
package com.valdanor.pinduoduo.vita.patch.md5;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        // getBytes uses the platform default charset, so the same text can hash differently under
        // another default; null or empty input returns an empty string without hashing.
        String result = md5(content.getBytes());
        return !TextUtils.isEmpty(result) ? result : "";
    }

    public static String md5LowerCase(String content) {
        // md5(String) never returns null, so toLowerCase always has a string; null content gives
        // an empty string.
        return md5(content).toLowerCase();
    }

    public static String md5(byte[] bytes) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(bytes);
            byte[] digest = m.digest();
            return toHex(digest);
        } catch (Exception e) {
            Logger.e("Vita.Md5", "get md5 exception:", e);
            // Null signals failure to callers of this overload; md5(String) maps it to an empty
            // string.
            return null;
        }
    }

    private static String toHex(byte[] buf) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[buf.length * 2];
        int pos = 0;
        for (byte b : buf) {
            int pos2 = pos + 1;
            // Each byte becomes two digits, high nibble first; the shift and mask drop sign
            // extension, so byte -1 gives (b>>>4)&15 = 15 and b&15 = 15, that is "FF", while 0x3A
            // gives "3A".
            chars[pos] = SafeCollections.get(hexArray, (b >>> 4) & 15);
            pos = pos2 + 1;
            chars[pos2] = SafeCollections.get(hexArray, b & 15);
        }
        return new String(chars);
    }

    public static MessageDigest updateDigest(MessageDigest digest, InputStream data) throws IOException {
        byte[] buffer = new byte[1024];
        int read = data.read(buffer, 0, 1024);
        // read returns -1 only at end of stream; a 0-byte read updates nothing and loops again.
        while (read > -1) {
            digest.update(buffer, 0, read);
            read = data.read(buffer, 0, 1024);
        }
        return digest;
    }

    public static String md5(InputStream data) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return toHex(updateDigest(digest, data).digest());
    }

    public static String fileMd5(File file) throws IOException, NoSuchAlgorithmException {
        if (!SafeCollections.exists(file)) {
            throw new FileNotFoundException("file is " + file.getAbsolutePath() + ", file not exist!!!");
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            String md5 = md5(inputStream);
            if (TextUtils.isEmpty(md5)) {
                return null;
            }
            return md5.toLowerCase();
        } finally {
            PatchUtils.closeQuietly(inputStream);
        }
    }
}
