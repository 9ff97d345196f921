/*
 * Sends one delayed tracking event per library per kind of outcome (load, error, finish) through a
 * process-wide singleton, adding process, thread and startup-stage data. The three on* methods
 * dedupe under the instance lock against their own name sets, work out whether this is the
 * library's first event of any kind, and hand off to postReport. postReport captures timing and
 * thread at call time and runs reportImpl 30 seconds later on the shared Tool handler. The first
 * load seen also emits a FIRST_REPORT marker and starts the clock behind delay_time.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.os.SystemClock;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashSet;
import java.util.Set;

public class SoLoaderReporter {

    private static SoLoaderReporter instance;
    /**
     * Set together with firstReportTime on the first onSoLoaded; firstReportTime stays 0 until
     * then.
     */
    private volatile boolean firstReportDone = false;
    private volatile long firstReportTime = 0L;
    /**
     * Names already reported per outcome, held in plain HashSets guarded by the instance monitor.
     */
    private Set<String> reportedOnLoad = new HashSet<>();
    private Set<String> reportedOnError = new HashSet<>();
    private Set<String> reportedOnFinish = new HashSet<>();

    public static synchronized SoLoaderReporter getInstance() {
        if (instance == null) {
            instance = new SoLoaderReporter();
        }
        return instance;
    }

    /**
     * True when the library has no event of any kind yet. Callers invoke it while holding the
     * instance lock, before adding the name to their own set.
     */
    boolean isNewSo(String soName) {
        return !reportedOnLoad.contains(soName) && !reportedOnError.contains(soName) && !reportedOnFinish.contains(soName);
    }

    public void onSoLoaded(ReportEvent event) {
        String soName = event.getSoName();
        boolean isNewSo;
        boolean isFirst;
        synchronized (this) {
            if (reportedOnLoad.contains(soName)) {
                return;
            }
            // Computed before adding to reportedOnLoad; otherwise the check would always see the
            // name and return false.
            isNewSo = isNewSo(soName);
            reportedOnLoad.add(soName);
            isFirst = !firstReportDone;
            if (isFirst) {
                firstReportDone = true;
                firstReportTime = SystemClock.elapsedRealtime();
            }
        }
        // the very first load also sends a marker event
        if (isFirst) {
            ReportEvent emptyEvent = new ReportEvent("FIRST_REPORT", 1)
                    .putString("so_name", "FIRST_REPORT")
                    .putString("result_type", String.valueOf(1))
                    .putString("is_dynamic", String.valueOf(false))
                    .setElapsedTime(SystemClock.elapsedRealtime());
            postReport(1L, emptyEvent, true);
        }

        // Result type 1 is a load, 2 an error and 3 a finish, as passed by the three callers.
        postReport(1L, event, isNewSo);
    }

    public void onSoError(ReportEvent event) {
        String soName = event.getSoName();
        boolean isNewSo;
        synchronized (this) {
            if (reportedOnError.contains(soName)) {
                return;
            }
            isNewSo = isNewSo(soName);
            reportedOnError.add(soName);
        }
        postReport(2L, event, isNewSo);
    }

    public void onSoFinished(ReportEvent event) {
        String soName = event.getSoName();
        boolean isNewSo;
        synchronized (this) {
            if (reportedOnFinish.contains(soName)) {
                return;
            }
            isNewSo = isNewSo(soName);
            reportedOnFinish.add(soName);
        }
        postReport(3L, event, isNewSo);
    }

    private void postReport(long resultType, ReportEvent event, boolean isNewSo) {
        // Measured when the event happens, not when reportImpl runs. Before any load has been
        // reported firstReportTime is 0, so an early error or finish gets the full elapsedRealtime
        // as its delay.
        long delayTime = SystemClock.elapsedRealtime() - firstReportTime;
        // The thread must be sampled here because the runnable later runs on the Tool handler's
        // thread.
        boolean isMainThread = this.isOnMainThread();
        Runnable r = () -> {
            reportImpl(event, resultType, delayTime, isNewSo, isMainThread);
        };
        HandlerBuilder.shareHandler(ThreadBiz.Tool).
                postDelayed("PddSOLoaderReport#reportImpl", r, 30 * 1000L);
    }

    private static void reportImpl(ReportEvent event, long resultType, long delayTime,
                                   boolean isNewSo, boolean isMainThread) {
        String processName = FileUtils.getProcessName();
        Logger2.debug("Pdd.PddSOLoaderReport", "reportImpl processName:%s," +
                " soName:%s, isDynamic:%s, resultType:%s", processName, event.getSoName(),
                event.isDynamic(), resultType);
        event.putLong("delay_time", delayTime);
        event.putLong("so_type", DynamicSoInitializer.getSoBuildType(event.getSoName()));
        event.putLong("load_time_1", NullUnboxGuard.unboxLong(PddSoLoader.getLoadTime(event.getSoName())));
        event.putString("new_report", "" + isNewSo);
        event.putString("process_name", processName);
        event.putString("main_thread", "" + isMainThread);
        event.putString("is_process_start_by_user", "" + ProcessState.isPrimaryState());
        event.putString("so_type_v2", String.valueOf(DynamicSoInitializer.getSoBuildType(event.getSoName())));
        long currentTime = event.getElapsedTime();
        long fromStageTs = currentTime - ProcessState.appStartMillis;
        event.putLong("from_process_start_ts", fromStageTs);
        long[] bizStartMillis = new long[]{ProcessState.lastCheckMillis, ProcessState.mainPauseMillis, ProcessState.mainResumeMillis};
        // The stage starts at 3 and drops by one for each skipped timestamp.
        int startupStage = 3;

        // find the latest startup stage reached before the event
        for (int i = 0; i < 3; ++i) {
            long bizStart = SafeCollections.getLongAt(bizStartMillis, i);
            // A timestamp counts if it is set and not after the event. With lastCheckMillis 0,
            // mainPauseMillis 5000 and an event at 8000, the first is skipped, the stage becomes 2
            // and from_stage_ts is 3000. If none qualify, the stage ends at 0 and from_stage_ts
            // keeps the distance from appStartMillis.
            if (bizStart != 0 && currentTime >= bizStart) {
                fromStageTs = currentTime - bizStart;
                break;
            }
            --startupStage;
        }

        event.putString("startup_stage", String.valueOf(startupStage));
        event.putLong("from_stage_ts", fromStageTs);
        event.putString("internal_version", AppBuildConfig.buildCode);
        // The event's tags, numeric fields and error extras become a custom report under id 10999.
        CustomReportParams params = (new CustomReportParams.Builder())
                .setId(10999L)
                .setTags(event.getStringParams())
                .setLongFields(event.getLongParams())
                .setExtras(event.getErrorParams()).build();
        EventTracker.getInstance().track(params);
    }

    private boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
