package meco.statistic.idkey;

import com.android.meco.base.report.Reporter;

import java.util.Map;

import meco.logger.MLog;

/**
 * ReportMgr's reporter until the host's is set: nothing can be sent yet, so each statistic is
 * logged as dropped.
 */
public class DummyReporter implements Reporter {
    private static final String TAG = "Meco.DummyReporter";

    @Override
    public void report(int id, int value) {
        MLog.w(TAG, "report dropped, no reporter: id %d, value %d", id, value);
    }

    @Override
    public void reportDaily(int id, int value) {
        MLog.w(TAG, "reportDaily dropped, no reporter: id %d, value %d", id, value);
    }

    @Override
    public void reportKV(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue) {
        MLog.w(TAG, "reportKV dropped, no reporter: id %d, tags %s", id, tagValue);
    }

    @Override
    public void reportPMM(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue) {
        MLog.w(TAG, "reportPMM dropped, no reporter: id %d, tags %s", id, tagValue);
    }

    @Override
    public void a(com.android.a.a.c.b_2 metric) {
        MLog.w(TAG, "static resource metric dropped, no reporter");
    }
}
