/*
 * Contract for a hook that receives a BaseReportParams object through intercept.
 */
package com.valdanor.pinduoduo.pmm.interceptor;

import com.valdanor.core.report.params.BaseReportParams;

public interface IPMMInterceptor {
    void intercept(BaseReportParams reportParams);
}
