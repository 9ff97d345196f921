package com.valdanor.core.report.api;

import java.util.Map;

/**
 * An error event being built; track() sends it.
 */
public interface ErrorReportBuilder {
    ErrorReportBuilder payload(Map<String, ?> payload);

    ErrorReportBuilder errorMsg(String errorMsg);

    ErrorReportBuilder extraMsg(String extraMsg);

    void track();
}
