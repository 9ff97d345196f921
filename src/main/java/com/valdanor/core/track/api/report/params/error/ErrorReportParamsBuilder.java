package com.valdanor.core.track.api.report.params.error;

import com.valdanor.core.report.params.ErrorReportParams;

public class ErrorReportParamsBuilder extends ErrorReportParams.Builder {
}
