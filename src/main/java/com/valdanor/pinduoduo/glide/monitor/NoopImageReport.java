package com.valdanor.pinduoduo.glide.monitor;

/**
 * Used while no report delegate is registered: every id is 0, so ReportUtil reports nothing, and
 * nothing is sampled.
 */
public class NoopImageReport implements ImageReportDelegate {

    private static final ReportIds NONE = new ReportIds(0, 0, 0, 0, 0, 0);

    @Override
    public ReportIds getReportIds() {
        return NONE;
    }

    @Override
    public int getCmtSamplingRate() {
        return 0;
    }

    @Override
    public int getLargeImageSamplingRate() {
        return 0;
    }
}
