package com.valdanor.pinduoduo.apm.leak.report;

/**
 * Host settings for leak traces; the monitor config returns null for none.
 */
public class LeakTraceConfig {
}
