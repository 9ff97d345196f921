/*
 * Listener that NLeakDetector notifies with begin, record and end events for frame leak records;
 * its name must pass the whitelist.
 */
package com.valdanor.pinduoduo.apm.nleak.callback;

import com.valdanor.pinduoduo.apm.nleak.protocol.FrameLeakRecord;

public interface BacktraceCallback {
    void onReportBegin();

    void onReportRecord(FrameLeakRecord message);

    void onReportEnd();

    String getName();
}
