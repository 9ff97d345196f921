package com.valdanor.pinduoduo.apm.nleak.protocol;

/**
 * One leaked-allocation record from the native backtrace hook, handed to backtrace callbacks.
 */
public class FrameLeakRecord {
}
