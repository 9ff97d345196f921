package com.bumptech.glide.util;

/**
 * The caller's stack as text, for load logs and reports.
 */
public final class StackTraceHelper {

    private StackTraceHelper() {
    }

    public static String getStackInfo() {
        return getStackInfo(Integer.MAX_VALUE);
    }

    /**
     * At most maxDepth frames, starting with the caller of this method, one "at ..." per line.
     */
    public static String getStackInfo(int maxDepth) {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < elements.length && i <= maxDepth; i++) {
            sb.append("at ").append(elements[i]).append('\n');
        }
        return sb.toString();
    }
}
