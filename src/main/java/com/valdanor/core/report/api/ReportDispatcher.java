/*
 * Contract for handling built reports: two checks decide whether a report of a given type should
 * be sent, one by creation time and one by id, and one visit method per parameter class receives
 * the finished params.
 */
package com.valdanor.core.report.api;

import androidx.annotation.NonNull;

import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.report.params.ResourceReportParams;

/**
 * 上报分发接口，按上报类型处理各类上报参数
 */
public interface ReportDispatcher {

    boolean shouldReportAt(@NonNull ReportType type, long createTime);

    boolean shouldReport(@NonNull ReportType type, @NonNull String id);

    void visitApiReport(@NonNull ApiReportParams params);

    void visitErrorReport(@NonNull ErrorReportParams params);

    void visitCustomReport(@NonNull CustomReportParams params);

    void visitResourceReport(@NonNull ResourceReportParams params);
}
