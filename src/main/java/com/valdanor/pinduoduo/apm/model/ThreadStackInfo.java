package com.valdanor.pinduoduo.apm.model;

/**
 * One thread of an ANR trace: its name, id, state and stack text.
 */
public class ThreadStackInfo {
    private String name;
    private int tid;
    private String state;
    private String stack;
    private boolean mainThread;

    public ThreadStackInfo(String name, int tid, String state, String stack, boolean mainThread) {
        this.name = name;
        this.tid = tid;
        this.state = state;
        this.stack = stack;
        this.mainThread = mainThread;
    }

    public String getName() {
        return name;
    }

    public int getTid() {
        return tid;
    }

    public String getState() {
        return state;
    }

    public String getStack() {
        return stack;
    }

    public boolean isMainThread() {
        return mainThread;
    }

    /**
     * Puts the given text in place of the stack and returns the stack it replaced.
     */
    public String replaceStack(String newStack) {
        String replaced = stack;
        stack = newStack;
        return replaced;
    }
}
