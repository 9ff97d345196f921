package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the SafeIndexUtils calls that some callers use.
 */
public class d {

    public static String a(String str, int beginIndex) {
        return SafeIndexUtils.safeSubstring(str, beginIndex);
    }
}
