package com.valdanor.pinduoduo.apm.gctrace;

/**
 * GC trace settings: whether to sample, what to record, how often and how many to keep.
 */
public class GcTraceConfig {
    public boolean enabled = true;
    public boolean recordHeapInfo = true;
    public boolean recordMemoryInfo = true;
    /**
     * Delay of the second sample taken for each traced message.
     */
    public long delayRecordMs = 1_000L;
    public long minRecordIntervalMs = 60_000L;
    public int maxRecordCount = 10;
}
