package com.valdanor.pinduoduo.basekit.util;

public class u {
    /** StringUtil.getNonNullString. */
    public static String b(String str) {
        return StringUtil.getNonNullString(str);
    }
}
