package com.valdanor.pinduoduo.apm.nleak.protocol;

/**
 * A leaked-allocation record as the native trace returns it.
 */
public class FrameLeakRecordWrapper {
}
