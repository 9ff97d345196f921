/*
 * Optional crash-reporting hooks, called for each crash bean and at report start; both default to
 * doing nothing.
 */
package com.valdanor.pinduoduo.apm.report.callback;

import com.valdanor.pinduoduo.apm.common.interfaces.ExtraInfoProvider;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface CrashReportCallback extends ExtraInfoProvider{

    default void onCrash(ExceptionBean anr) {

    }

    default void onReportStart() {

    }
}
