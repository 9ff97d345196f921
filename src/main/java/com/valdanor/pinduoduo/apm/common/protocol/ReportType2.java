package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * Kind of an uploaded report that a later update refers to.
 */
public enum ReportType2 {
    CRASH,
    ANR
}
