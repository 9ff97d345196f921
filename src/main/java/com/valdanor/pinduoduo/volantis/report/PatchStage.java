package com.valdanor.pinduoduo.volantis.report;

/**
 * Outcome of a patch-upgrade request.
 */
public enum PatchStage {
    SUCCESS,
    FAILED,
    DATA_NULL,
    CLEAR_PATCH
}
