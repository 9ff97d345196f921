/*
 * Sends metrics and events through one shared instance that forwards to the TrackerImpl class
 * registered in ImplRegistry. Each report method lazily creates the implementation and delegates
 * to it. Without one, the data is dropped and the missing implementation is reported with a
 * tracker-specific error string. ErrorReporter2 reports through this class and discards that
 * string, which ends the chain.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.util.Map;

/**
 * The shell of tracker. Clients should use it rather than using {@link TrackerImpl} directly.
 */
public class TrackerToolShell {

    /**
     * Null until creation succeeds; every report call retries creation while it is null.
     */
    private TrackerImpl impl = null;

    private TrackerToolShell() {

    }

    private static volatile TrackerToolShell instance = null;

    public static TrackerToolShell getInstance() {
        if (instance == null) {
            synchronized (TrackerToolShell.class) {
                if (instance == null) {
                    instance = new TrackerToolShell();
                }
            }
        }
        return instance;
    }


    private TrackerImpl createImpl() {
        if (ImplRegistry.trackerImpl != null) {
            try {
                return (TrackerImpl) ImplRegistry.trackerImpl.newInstance();
            } catch (Exception e) {
                // The logger does not call back into this class, so a failure here cannot loop
                // into reporting.
                PddLogger.getInstance().logError("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    private void ensureImpl() {
        if (impl == null) {
            impl = createImpl();
        }
    }

    private void reportNoImpl() {
        // Uses a dedicated string instead of ErrorReporter2.NO_IMPL, because the generic one would
        // make ErrorReporter2 call reportEvent here again without end.
        ErrorReporter2.reportError("error_interface_no_track_impl");
        PddLogger.getInstance().logInfo("TrackerToolShell", "no impl");
    }

    /**
     * @param time 上报时间
     * @param tags 上报标签
     * @param percentages  百分比
     */
    public void reportMetrics(long time, Map<String, String> tags,
                              Map<String, Float> percentages) {
        ensureImpl();
        if (impl != null) {
            impl.reportMetrics(time, tags, percentages);
        } else {
            reportNoImpl();
        }
    }

    /**
     * @param time 上报时间
     * @param tags 上报标签
     * @param counters 计数器
     * @param percentages 百分比
     */
    public void reportMetricsWithCounts(long time, Map<String, String> tags,
                                        Map<String, Long> counters, Map<String, Float> percentages)  {
        ensureImpl();
        if (impl != null) {
            impl.reportMetricsWithCounts(time, tags, counters, percentages);
        } else {
            reportNoImpl();
        }
    }

    /**
     * 记录事件，上报的是字符串
     */
    public void reportEvent(int eventCode, String eventParam) {
        ensureImpl();
        if (impl != null) {
            impl.reportEvent(eventCode, eventParam);
        } else {
            reportNoImpl();
        }
    }
}
