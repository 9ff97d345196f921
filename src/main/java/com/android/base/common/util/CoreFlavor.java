package com.android.base.common.util;

public final class CoreFlavor {

    /**
     * Kernel builds come in two version lines, 0.x and 500.x; this app carries the 0.x line.
     */
    public static boolean isHighVersionLine() {
        return false;
    }
}
