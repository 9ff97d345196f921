package com.valdanor.pinduoduo.glide.monitor;

/**
 * Used while no report delegate is registered: every id is 0, so ReportUtil reports nothing.
 */
public class NoopImageReport implements ImageReportDelegate {

    private static final ReportIds NONE = new ReportIds(0, 0, 0, 0, 0, 0);

    @Override
    public ReportIds getReportIds() {
        return NONE;
    }
}
