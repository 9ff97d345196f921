package com.valdanor.pinduoduo.common.upload.report;

import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Media type of an upload, from its first bytes or from its file name.
 */
public class MediaTypeResolver {

    /**
     * Image types told by their signatures; null when none matches.
     */
    public static String getMediaTypeByContent(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        if ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if ((bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        return null;
    }

    public static String getMediaTypeByFileContent(String filePath) {
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(filePath)) {
            int read = in.read(head);
            return read <= 0 ? null : getMediaTypeByContent(read == head.length ? head : java.util.Arrays.copyOf(head, read));
        } catch (IOException e) {
            return null;
        }
    }

    public static String getMediaTypeByPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        int dot = filePath.lastIndexOf('.');
        if (dot < 0 || dot == filePath.length() - 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(dot + 1).toLowerCase());
    }
}
