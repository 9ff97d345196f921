package com.valdanor.pinduoduo.net_base.hera.util;

/**
 * Form of a token that may be written to logs.
 */
public class TokenLogHelper {
    public static String toLoggable(String token) {
        return AccessTokenMasker.mask(token);
    }
}
