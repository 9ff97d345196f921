/*
 * Records the first service type and the first fragment type requested, optionally with a
 * Throwable capturing the call stack at that moment; later calls leave these values unchanged.
 */
package com.valdanor.router;

import java.util.ArrayList;
import java.util.List;

public class ClassHub {

    public static String sFirstFragmentType;
    public static String sFirstServiceType;

    public static Throwable sFirstFragmentThrowable;
    public static Throwable sFirstServiceThrowable;
    public static boolean sLogStackTrace;

    static void callService(String type) {
        if (sFirstServiceType != null) {
            return;
        }
        sFirstServiceType = type;

        // The flag is read only during the first call, so turning it on afterwards captures no
        // stack.
        if (sLogStackTrace) {
            sFirstServiceThrowable = new Throwable();
        }
    }

    static void callFragment(String type) {
        if (sFirstFragmentType != null) {
            return;
        }
        sFirstFragmentType = type;

        if (sLogStackTrace) {
            sFirstFragmentThrowable = new Throwable();
        }
    }

    public static List<String> getPreloadClass() {
        return new ArrayList<>(0);
    }
}
