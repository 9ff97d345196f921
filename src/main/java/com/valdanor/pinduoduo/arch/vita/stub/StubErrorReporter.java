/*
 * Error reporter whose three other entry points all lead into onCompUnexpected, which sends one
 * EventTracker event carrying the tag prefixed with "dummy_", the component id, and the given
 * params as string data.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import android.util.Log;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class StubErrorReporter implements ErrorReporter {

    @Override
    public void onCaughtThrowable(Throwable e) {
        // Uses the tag "undefined" and an empty component id.
        onCaughtThrowable("undefined", "", e);
    }

    @Override
    public void onCaughtThrowable(String tag, String compId, Throwable e) {
        Map<String, String> param = new HashMap<>();
        // The throwable becomes its full stack trace text under the "exception" key.
        SafeCollections.put(param, "exception", Log.getStackTraceString(e));
        onCompUnexpected(tag, compId, param);
    }

    @Override
    public void onUnexpected(String tag, Map<String, String> param) {
        onCompUnexpected(tag, "", param);
    }

    @Override
    public void onCompUnexpected(String tag, String compId, Map<String, String> params) {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "track_key", "on_unexpected");
        // For example, tag "x" is reported as error_tag "dummy_x".
        SafeCollections.put(tagMap, "error_tag", "dummy_" + tag);
        SafeCollections.put(tagMap, "comp_id", compId);
        CustomReportParams param = new CustomReportParams.Builder()
            .id(90377L).tags(tagMap).stringData(params).build();
        EventTracker.instance().report(param);
    }
}
