/*
 * Forwards component errors to the shared event tracker as error reports under a fixed module id,
 * using the component's id as the page URL.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class StatReporterImpl implements ErrorTracker {
    @Override
    public void report(String componentName, int errorCode, String errorMsg, Map<String, String> extraParams) {
        // A null errorMsg becomes an empty string and null extraParams an empty map, so the
        // builder always gets non-null values.
        ErrorReportParams params = new ErrorReportParams.Builder()
                .setErrorCode(errorCode)
                .setModule(100346)
                .setErrorMsg(errorMsg == null ? "" : errorMsg)
                .setPageUrl(CompIdUtils.getCompId(componentName))
                .setExtras(extraParams == null ? new HashMap<>() : extraParams)
                .build();
        EventTracker.getInstance().trackError(params);
    }
}
