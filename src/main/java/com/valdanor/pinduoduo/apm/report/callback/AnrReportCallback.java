/*
 * Optional ANR-reporting hooks, called at report start and for each ANR event; both default to
 * doing nothing.
 */
package com.valdanor.pinduoduo.apm.report.callback;

import com.valdanor.pinduoduo.apm.model.PerformanceEvent;
import com.valdanor.pinduoduo.apm.common.interfaces.ExtraInfoProvider;

public interface AnrReportCallback extends ExtraInfoProvider {
    default void onReportStart() {

    }

    default void onAnrEvent(PerformanceEvent event) {

    }
}
