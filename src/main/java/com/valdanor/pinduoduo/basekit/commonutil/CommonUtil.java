package com.valdanor.pinduoduo.basekit.commonutil;

import android.util.Base64;

public class CommonUtil {

    /** Decodes Base64 text. */
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
