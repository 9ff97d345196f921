package com.valdanor.pinduoduo.net_base.hera.util;

import android.text.TextUtils;

/**
 * Shortens a token for logs: only the first and last four characters stay readable.
 */
public class AccessTokenMasker {
    private static final int KEEP = 4;

    public static String mask(String token) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        if (token.length() <= KEEP * 2) {
            return "****";
        }
        return token.substring(0, KEEP) + "****" + token.substring(token.length() - KEEP);
    }
}
