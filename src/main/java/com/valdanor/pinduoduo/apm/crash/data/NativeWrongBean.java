/*
 * Read-only view of a native crash: description, thread id and name, exception name, Java stack
 * and a backtrace of Long/String pairs. The class assigns no field itself, so each getter returns
 * null or 0 until a value is set from elsewhere.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.util.Pair;

public class NativeWrongBean {

    private String description;

    private int threadId;

    private String threadName;

    private String exceptionName;

    private String javaStack;

    private Pair<Long, String>[] backtrace;

    /**
     * Returns the internal array, not a copy.
     */
    public Pair<Long, String>[] getBacktrace() {
        return backtrace;
    }

    public String getJavaStack() {
        return javaStack;
    }

    public String getDescription() {
        return description;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getExceptionName() {
        return exceptionName;
    }

}
