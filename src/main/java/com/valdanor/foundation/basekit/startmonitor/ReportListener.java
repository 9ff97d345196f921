/*
 * A callback pair that brackets one start-up report: it begins on a worker thread and finishes
 * after the send.
 */
package com.valdanor.foundation.basekit.startmonitor;

public interface ReportListener {
    void onReportBegin();

    void onReportFinish();
}
