/*
 * Singleton holder for the Reporter used by statistics code. It starts with a DummyReporter, and
 * init replaces it.
 */
package meco.statistic;

import com.android.meco.base.report.Reporter;

import meco.statistic.idkey.DummyReporter;

public class ReportMgr {

    private Reporter reporter;

    private static final ReportMgr instance = new ReportMgr();

    private ReportMgr() {
        reporter = new DummyReporter();
    }

    public static ReportMgr getInstance() {
        return instance;
    }

    /**
     * Rejects null with IllegalArgumentException, so getReporter never returns null. Calling init
     * again replaces the earlier reporter.
     */
    public void init(Reporter reporter) {
        if (reporter == null) {
            throw new IllegalArgumentException("reporter can not be null");
        }
        this.reporter = reporter;
    }

    public Reporter getReporter() {
        return reporter;
    }
}
