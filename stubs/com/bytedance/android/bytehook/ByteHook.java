package com.bytedance.android.bytehook;

/**
 * Stand-in for the ByteHook PLT-hook library, which needs native code (libbytehook.so). Only its
 * initialisation is called here; it succeeds only when that library can be loaded.
 */
public class ByteHook {
    /**
     * The code returned when libbytehook cannot be loaded.
     */
    private static final int ERRNO_LOAD_LIBRARY_EXCEPTION = 100;

    private static Integer initStatus;

    /**
     * Initialises once; 0 on success.
     */
    public static synchronized int a() {
        if (initStatus == null) {
            try {
                System.loadLibrary("bytehook");
                initStatus = 0;
            } catch (Throwable e) {
                initStatus = ERRNO_LOAD_LIBRARY_EXCEPTION;
            }
        }
        return initStatus;
    }

    /**
     * The same initialisation, under the name the ANR monitor calls.
     */
    public static int b() {
        return a();
    }
}
