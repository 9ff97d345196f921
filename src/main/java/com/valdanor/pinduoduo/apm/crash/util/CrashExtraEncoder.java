package com.valdanor.pinduoduo.apm.crash.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes a value for the extra field of a crash intent: URL-safe Base64 of its UTF-8 bytes.
 */
public class CrashExtraEncoder {

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
