package meco.statistic.idkey;

import java.util.Map;

import meco.statistic.ReportMgr;

/**
 * Statistics under one id, sent through the reporter ReportMgr holds at the time of each call.
 */
public class IDKeyReport {
    private final int id;

    public IDKeyReport(int id) {
        this.id = id;
    }

    public void report(int value) {
        ReportMgr.getInstance().getReporter().report(id, value);
    }

    public void reportDaily(int value) {
        ReportMgr.getInstance().getReporter().reportDaily(id, value);
    }

    public void reportKv(Map<String, String> tags, Map<String, Long> longValues) {
        ReportMgr.getInstance().getReporter().reportKV(id, tags, null, longValues);
    }

    public void reportPMM(Map<String, String> tags, Map<String, String> stringValues, Map<String, Long> longValues) {
        ReportMgr.getInstance().getReporter().reportPMM(id, tags, stringValues, longValues);
    }
}
