package com.valdanor.pinduoduo.apm.leak.report;

/**
 * Types a host uses to receive leak records.
 */
public class LeakReporter {

    /**
     * Handed to the host with a found leak; the host calls back through its own implementation.
     */
    public interface Callback2 {
    }
}
