package com.valdanor.pinduoduo.apm.leak.report;

/**
 * Host settings for heap dumps; the monitor config returns null for none.
 */
public class HeapDumpConfig {
}
