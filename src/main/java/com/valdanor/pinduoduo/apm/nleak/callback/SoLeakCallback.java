/*
 * Listener that NLeakDetector notifies with begin, record and end events for so leak records;
 * registration requires a nonempty name.
 */
package com.valdanor.pinduoduo.apm.nleak.callback;

import com.valdanor.pinduoduo.apm.nleak.protocol.SoLeakRecord;

public interface SoLeakCallback {
    void onReportBegin();

    void onReportRecord(SoLeakRecord message);

    void onReportEnd();

    String getName();
}
