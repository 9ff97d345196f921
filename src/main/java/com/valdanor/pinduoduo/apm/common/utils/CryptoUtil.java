package com.valdanor.pinduoduo.apm.common.utils;

import android.util.Base64;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a report body for upload: gzip, then Base64 without line breaks. Returns "" on failure.
 */
public class CryptoUtil {

    public static String encrypt(String content) {
        if (content == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(content.getBytes(Charset.forName("UTF-8")));
            gzip.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            ApmLogger.warn("Papm.CryptoUtil", "encrypt error.", e);
            return "";
        }
    }
}
