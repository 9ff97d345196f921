package com.valdanor.pinduoduo.apm.looper;

/**
 * Looper monitor settings, parsed from the AB JSON; absent keys keep the defaults below.
 */
public class PrinterState {
    /**
     * Whether the looper monitor replaces the plain caton printer.
     */
    public boolean enabled;
    /**
     * Delay before the monitor is installed; null means the caller's default.
     */
    public Long delayMs;
    public boolean dumpEnabled = true;
    public boolean nativeStackEnabled;
    public boolean threadStateEnabled;
    public boolean catonEnabled = true;
    public boolean stackSamplingEnabled;
    public boolean hookObserverEnabled;
    public boolean freezeCheckEnabled = true;
    public boolean initLog;
    /**
     * Only traces ending within this many milliseconds of the last one go into a snapshot; 0 keeps
     * all.
     */
    public long snapshotWindow = 10_000L;

    private int baseDumpDelay = 300;
    private int dumpDelayStep = 100;
    private int freezeThreshold = 500;
    private int traceCapacity = 100;
    private int catonThresholdWithStack = 1_000;
    private int catonThresholdWithoutStack = 1_500;

    public int getBaseDumpDelay() {
        return baseDumpDelay;
    }

    public int getDumpDelayStep() {
        return dumpDelayStep;
    }

    public int getFreezeThreshold() {
        return freezeThreshold;
    }

    public int getTraceCapacity() {
        return traceCapacity;
    }

    public int getCatonThresholdWithStack() {
        return catonThresholdWithStack;
    }

    public int getCatonThresholdWithoutStack() {
        return catonThresholdWithoutStack;
    }
}
