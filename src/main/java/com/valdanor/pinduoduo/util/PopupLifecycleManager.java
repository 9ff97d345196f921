/*
 * Sends an error event that reports how often an activity's front state changed, but only when an
 * A/B flag read once at class load is on. It also forwards throwables to the crash reporter. The
 * report skips dead activities and captures the activity's hash code and text on the caller's
 * thread. It then builds and sends the event on an I/O task.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class PopupLifecycleManager {

    /**
     * Read once during class initialization, so a later change to the A/B value has no effect
     * while this class stays loaded.
     */
    private static final boolean popupReportEnabled = StartupAbHelper.getAb("ab_app_status_report_stop_bad_case_6410", false);


    public static void reportFrontChangeCount(Activity activity, final int frontChangeCount) {
        if (!popupReportEnabled) {
            return;
        }

        // Uses ActivityTracker's rule, so a null, finishing or destroyed activity is skipped.
        if (ActivityTracker.isActivityDead(activity)) {
            return;
        }

        // The hash and text are captured now, so the background task holds no reference to the
        // activity itself.
        final int activityHashCode = SafeCollections.hashCode(activity);
        final String activityInfo = activity.toString();
        ThreadPool.getInstance().ioTask(ThreadBiz.PddUI, "PopupLifecycleManager#reportFrontChangeCountException", new Runnable() {
            @Override
            public void run() {
                sendFrontChangeReport(activityHashCode, frontChangeCount, activityInfo);
            }
        });
    }

    private static void sendFrontChangeReport(final int activityHashCode, final int frontChangeCount, String activityInfo) {
        Map<String, String> extraMap = new HashMap<>();
        // Every extra is a string; the two numbers are converted by concatenating an empty string,
        // so 3 becomes "3".
        SafeCollections.put(extraMap, "frontChangeCount", frontChangeCount + "");
        SafeCollections.put(extraMap, "activityInfo", activityInfo);
        SafeCollections.put(extraMap, "activityHashCode", activityHashCode + "");
        ErrorReportParams params = new ErrorReportParams.Builder()
                .setModule(100277)
                .setErrorCode(10001)
                .setExtras(extraMap)
                .build();
        EventTracker.getReporter().report(params);
    }

    public static void reportCrash(Throwable throwable) {
        // Forwards directly on the caller's thread, with no flag check.
        CrashReporter.getInstance().report(throwable);
    }
}
