/*
 * Records one sampled stack string together with every interval in which it was seen, its thread
 * state and the nativePollOnce flag, for Gson serialization. The constructor stores the first
 * interval, and addStackTraceTimestamp appends later ones to the same list.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

/**
 * 这是一条消息的一次采样获取的数据
 */
public class MsgStackTrace {
    @SerializedName("stack")
    private final String stackTrace;
    @SerializedName("timestamps")
    private final LinkedList<StartAndEndTime> timestamps;
    @SerializedName("nativePollOnce")
    private final boolean nativePollOnce;
    @SerializedName("state")
    private final String state;
    @SerializedName("on_caton_happened")
    private boolean onCatonHappened;
    @SerializedName("native_stack")
    private String nativeStack;
    @SerializedName("thread_state")
    private String threadState;

    /**
     * state must be non-null: getState switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    public MsgStackTrace(String stackTrace, Thread.State state, long startTime, long endTime, boolean nativePollOnce) {
        this.stackTrace = stackTrace;
        this.nativePollOnce = nativePollOnce;
        this.state = getState(state);
        this.timestamps = new LinkedList<>();
        timestamps.add(new StartAndEndTime(startTime, endTime));
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void addStackTraceTimestamp(long startTime, long endTime) {
        timestamps.add(new StartAndEndTime(startTime, endTime));
    }

    public boolean isNativePollOnce() {
        return nativePollOnce;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in this
     * record and in its serialized form.
     */
    public LinkedList<StartAndEndTime> getTimestamps() {
        return timestamps;
    }

    /**
     * Maps each Thread.State to a lowercase name; the default branch returns unknown for any
     * constant not listed.
     */
    static String getState(Thread.State state) {
        switch (state) {
            case NEW:
                return "new";
            case RUNNABLE:
                return "runnable";
            case BLOCKED:
                return "blocked";
            case WAITING:
                return "waiting";
            case TIMED_WAITING:
                return "timed_waiting";
            case TERMINATED:
                return "terminated";
            default:
                return "unknown";
        }
    }

    public boolean isOnCatonHappened() {
        return onCatonHappened;
    }

    public void setOnCatonHappened(boolean onCatonHappened) {
        this.onCatonHappened = onCatonHappened;
    }

    public String getNativeStack() {
        return nativeStack;
    }

    public void setNativeStack(String nativeStack) {
        this.nativeStack = nativeStack;
    }

    /**
     * Prints the state name, then the interval list, then the stack on the next line; the native
     * stack, threadState and onCatonHappened are left out.
     */
    @Override
    public String toString() {
        return "state:" + state + "\ttimestamps:" + timestamps + "\n" + stackTrace;
    }

    /**
     * threadState is a free-form string set after construction and is independent of the final
     * state taken from Thread.State.
     */
    public String getThreadState() {
        return threadState;
    }

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }
}
