// Stand-in for a type of the web-kernel SDK, which no registry serves.
package com.android.a.a.e;

/**
 * State of a stuck render process, as last told by the kernel.
 */
public final class b_2 {
    private static volatile boolean stuck;
    private static volatile String url;
    private static volatile String task;
    private static volatile int pid;
    private static volatile int setDuration;
    private static volatile int actualDuration;

    public static void a(boolean isStuck) {
        stuck = isStuck;
    }

    public static void a(String stuckUrl) {
        url = stuckUrl;
    }

    public static void b(String stuckTask) {
        task = stuckTask;
    }

    public static void a(int stuckPid) {
        pid = stuckPid;
    }

    public static void b(int duration) {
        setDuration = duration;
    }

    public static void c(int duration) {
        actualDuration = duration;
    }
}
