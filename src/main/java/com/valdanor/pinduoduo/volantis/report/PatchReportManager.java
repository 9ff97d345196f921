/*
 * Sends each patch stage to two reporters: VolantisReporter posts batched action codes to the
 * server with the caller's callback, and CommonAnalyzePatchReporter sends analytics events.
 * reportVersion sends a once-a-day version event and stores the pending perceive record.
 */
package com.valdanor.pinduoduo.volantis.report;

import android.content.Context;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.volantis.report.analyze.CommonAnalyzePatchReporter;

import java.util.Map;

/**
 * 用于上报patch不同阶段状态
 *
 */
public class PatchReportManager {
    private final CommonAnalyzePatchReporter analyzer;
    private final VolantisReporter reporter;
    public PatchReportManager(Context context) {
        analyzer = new CommonAnalyzePatchReporter(context);
        reporter = new VolantisReporter(context);
    }

    public void report(PatchAction action, long patchVersion, QuickCall.Callback<Void> callback, Map<String, String> extraConfig) {
        reporter.reportPatchAction(action, patchVersion, callback, extraConfig);
        analyzer.reportAction(action, patchVersion, extraConfig);
    }

    public void reportVersion(long patchVersion) {
        analyzer.reportVersion(patchVersion);
        // A zero or negative version gets the version event but leaves any earlier pending
        // perceive record in place.
        if (patchVersion > 0) {
            analyzer.savePerceiveRecord(patchVersion);
        }
    }

}
