/*
 * Static logging facade that sends each level method to a single replaceable ILogger held in a
 * static field. That field starts as a DummyLogImpl until setImpl installs another. MLog adds
 * nothing but the delegation, except that wtf goes to the error method, and getStackTraceString
 * and isLoggable are answered locally.
 */
package meco.logger;

import android.util.Log;

public class MLog {
    /**
     * These numbers equal android.util.Log's levels, VERBOSE 2 through ASSERT 7. No method here
     * takes a level except isLoggable, which ignores it.
     */
    public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    public static final int ASSERT = 7;

    private static ILogger impl = new DummyLogImpl();  // default dummy impl

    /**
     * Has no null check: passing null makes every later level call throw NullPointerException,
     * since each one dereferences impl.
     */
    public static void setImpl(ILogger logger) {
        impl = logger;
    }

    public static void v(String tag, String msg) {
        impl.v(tag, msg);
    }

    public static void v(String tag, String msg, Object... args) {
        impl.v(tag, msg, args);
    }

    public static void v(String tag, Throwable tr) {
        impl.v(tag, tr);
    }

    public static void v(String tag, String msg, Throwable tr) {
        impl.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        impl.d(tag, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        impl.d(tag, msg, args);
    }

    public static void d(String tag, Throwable tr) {
        impl.d(tag, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        impl.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        impl.i(tag, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        impl.i(tag, msg, args);
    }

    public static void i(String tag, Throwable tr) {
        impl.i(tag, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        impl.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        impl.w(tag, msg);
    }

    public static void w(String tag, String msg, Object... args) {
        impl.w(tag, msg, args);
    }

    public static void w(String tag, Throwable tr) {
        impl.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        impl.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        impl.e(tag, msg);
    }

    public static void e(String tag, String msg, Object... args) {
        impl.e(tag, msg, args);
    }

    public static void e(String tag, Throwable tr) {
        impl.e(tag, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        impl.e(tag, msg, tr);
    }

    /**
     * Sent to impl.e, so at the ILogger these calls look the same as error logs.
     */
    public static void wtf(String tag, String msg) {
        impl.e(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        impl.e(tag, msg, tr);
    }

    /**
     * Computed with android.util.Log directly, so the result is the same whatever logger is
     * installed.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Returns true regardless of tag and level.
     */
    public static boolean isLoggable(String tag, int level) {
        return true;
    }
}
