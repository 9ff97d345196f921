/*
 * Samples frame times while a large RecyclerView scrolls, and for about two seconds after a newly
 * seen activity resumes, then turns each sample into per-window fps values and a histogram of
 * dropped-frame levels. Lifecycle and scroll callbacks start and stop recording through the
 * recorder's frame callback, and onFrame fills a fixed buffer. On stop, the buffer is copied and
 * analysed on the work handler, and each result is kept and sent to listeners. On activity pause,
 * the kept results are serialized and uploaded.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.caton.protocol.FpsPayload;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.upload.ReportUploader;
import com.valdanor.pinduoduo.apm.common.protocol.BaseReportInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReleaseFrameStrategy implements FrameStrategy {

    /**
     * True between startRecording and stopRecording; it makes both calls no-ops when repeated, so
     * overlapping triggers share one recording.
     */
    private boolean recording;

    private int screenWidth;
    private int screenHeight;

    /**
     * Weak references, so tracked activities can still be collected; entries are never removed
     * here, and cleared ones are skipped when searching.
     */
    private List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    // 滑动方向：0-静止，1-向下，2-向上
    private int scrollDirection;

    private FrameRecorder2 recorder;

    /**
     * Nanoseconds per vsync (about 60 Hz) until attach reads the Choreographer's value; -1 marks a
     * failed read and turns off analysis.
     */
    private long frameIntervalNanos = 16666666L;

    /**
     * Results waiting for upload; appended in buildFpsAndDropFrameInfo and drained by
     * buildAndReportTask, both posted to the work handler.
     */
    private List<FpsAndDropFrameInfo> fpsInfoList = new ArrayList<>();

    /**
     * At 60 fps, 300 entries cover about five seconds of one recording.
     */
    private long[] frameTimestamps = new long[300];

    private int frameCount = 0;

    /**
     * Minimum dropped-frame counts, in descending order as the defaults are; the first index whose
     * threshold a gap reaches sets its level.
     */
    private int[] frameDropThresholds;

    private PddHandler handler;

    @Override
    public void attach(FrameRecorder2 recorder) {
        this.recorder = recorder;
        this.handler = ApmThreadManager.getInstance().getWorkHandler();
        DisplayMetrics dm = ApmContext.getInstance().getApplication().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        frameDropThresholds = CatonPlugin.getInstance().getConfig().getDropFrameLevels();
        if (frameDropThresholds == null) {
            // A null config value falls back to six levels, from 25 or more dropped frames down to
            // 0.
            frameDropThresholds = new int[]{25, 14, 7, 3, 1, 0};
        }

        handler.post("ReleaseFrameRecorderStrategy#getFrameIntervalNanos", new Runnable() {
            @Override
            public void run() {
                // Choreographer.getInstance is per thread, so this reads the work handler thread's
                // Choreographer; any failure, including a missing field whose null cannot unbox
                // into the long, sets -1.
                Choreographer instance = Choreographer.getInstance();
                try {
                    frameIntervalNanos = reflectFieldValue(instance.getClass(), "mFrameIntervalNanos", instance);
                } catch (Throwable throwable) {
                    frameIntervalNanos = -1L;
                    ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "frameIntervalNanos", throwable);
                }
                ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "frameIntervalNanos is: " + frameIntervalNanos);
            }
        });
    }

    private void registerFragmentCallbacks(Activity activity) {
        // The platform FragmentManager has lifecycle callbacks only from API 26, so older devices
        // rely on the support-library hook below; the true flag also covers nested fragments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(FragmentManager fm, final Fragment fragment) {
                    // By 500 ms the fragment view is normally laid out; an unmeasured view has
                    // zero size, and isLargeView would reject it, leaving nothing hooked.
                    ApmThreadManager.getInstance().getMainHandler().postDelayed("ReleaseFrameRecorderStrategy#findAndHookTargetView", new Runnable() {
                        @Override
                        public void run() {
                            hookScrollView(fragment.getView());
                        }
                    }, 500);
                }
            }, true);
        }
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(android.support.v4.app.FragmentManager fm, final android.support.v4.app.Fragment fragment) {
                    ApmThreadManager.getInstance().getMainHandler().postDelayed("ReleaseFrameRecorderStrategy#findAndHookTargetView", new Runnable() {
                        @Override
                        public void run() {
                            hookScrollView(fragment.getView());
                        }
                    }, 500);
                }
            }, true);
        }
    }

    public void onActivityResumed(Activity activity) {
        scrollDirection = 0;
        // Only the first resume of an activity instance (compared by identity) registers fragment
        // hooks and schedules the timed recording.
        if (isActivityTracked(activity)) {
            return;
        }
        activityRefs.add(new WeakReference<Activity>(activity));
        registerFragmentCallbacks(activity);
        // Records from 500 ms to 2500 ms after that resume, tagged no_scroll; if a recording is
        // already running, start does nothing and the stop still ends it at 2500 ms.
        ApmThreadManager.getInstance().getMainHandler().postDelayed("ReleaseFrameRecorderStrategy#startFrameRecorder", startRecordingTask, 500);
        ApmThreadManager.getInstance().getMainHandler().postDelayed("ReleaseFrameRecorderStrategy#stopFrameRecorder", stopRecordingTask, 2500);
    }

    private Runnable stopRecordingTask = new Runnable() {
        @Override
        public void run() {
            stopRecording("no_scroll", null);
        }
    };

    private Runnable startRecordingTask = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };

    private Runnable buildAndReportTask = new Runnable() {

        @Override
        public void run() {
            ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "fpsAndDropFrameInfoList size: " + SafeCollections.size(fpsInfoList));
            // With fewer than three results, they are kept for a later pause.
            if (SafeCollections.size(fpsInfoList) < 3) {
                return;
            }
            List<FpsAndDropFrameInfo> batch = fpsInfoList;
            if (SafeCollections.size(fpsInfoList) > 100) {
                // At most 100 results go in one report; clearing the subList view removes them
                // from fpsInfoList and leaves the rest for the next pause, while with 100 or fewer
                // the whole list is cleared.
                batch = fpsInfoList.subList(0, 100);
            }
            // The JSON string is complete before the upload task is handed to
            // ApmThreadManager.execute, so that task never reads fpsInfoList.
            final String json = buildReportJson(batch);
            batch.clear();
            ApmThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ReportUploader.uploadJson(json);
                        ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "uploadFpsAndDropFrameInfo: " + json);
                    } catch (Throwable throwable) {
                        ApmLogger.error("Papm.Caton.ReleaseFrameRecorder", Log.getStackTraceString(throwable));
                    }
                }
            });
        }

    };

    public void onActivityPaused(Activity activity) {
        // When a recording was running, stopping posts its frame analysis to the work handler
        // before the report task is posted there.
        stopRecording("no_scroll", null);
        handler.post("ReleaseFrameRecorderStrategy#buildDataAndReport", buildAndReportTask);
    }

    private boolean isActivityTracked(Activity source) {
        Iterator iterator = SafeCollections.iterator(activityRefs);
        while (iterator.hasNext()) {
            WeakReference<Activity> activityRef = (WeakReference<Activity>) iterator.next();
            if (activityRef == null) {
                continue;
            }
            Activity activity = activityRef.get();
            if (activity != null && activity == source) {
                return true;
            }
        }
        return false;
    }

    private void hookScrollView(View view) {
        RecyclerView rv = findRecyclerView(view);
        if (rv != null) {
            attachScrollListener(rv);
        }
    }

    /**
     * Hooks only the first large RecyclerView found, scanning the currently attached children in
     * order.
     */
    private void hookChildRecyclerView(RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                continue;
            }
            RecyclerView rv = findRecyclerView(child);
            if (rv != null) {
                attachScrollListener(rv);
                return;
            }
        }
    }

    /**
     * Depth-first search for the first RecyclerView reached through views that each cover more
     * than half the screen area; a view that fails the size test is not searched further.
     */
    private RecyclerView findRecyclerView(View view) {
        if (view == null) {
            return null;
        }
        if (!isLargeView(view)) {
            return null;
        }
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = vg.getChildAt(i);
                if (child == null) {
                    continue;
                }
                RecyclerView result = findRecyclerView(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private void attachScrollListener(RecyclerView recyclerView) {
        // Removing before adding keeps the shared listener registered once per RecyclerView,
        // however often the same view is hooked.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private boolean isLargeView(View view) {
        // Example: on a 1080x2340 screen the limit is 1,263,600 px, so a 1080x1200 view
        // (1,296,000) passes and a 1080x1100 view (1,188,000) does not.
        return view.getWidth() * view.getHeight() > screenWidth * screenHeight * 0.5;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
            // State 0 is RecyclerView's idle state, so the sample is closed and tagged, and any
            // direction other than 1 is tagged scroll_up; dragging or settling starts recording.
            if (newState == 0) {
                stopRecording(scrollDirection == 1 ? "scroll_down" : "scroll_up", recyclerView.getClass().getSimpleName());
                if (scrollDirection == 1) {
                    // After a downward scroll, the attached children are searched for a large
                    // nested RecyclerView to hook as well.
                    hookChildRecyclerView(recyclerView);
                }
                scrollDirection = 0;
            } else {
                startRecording();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any non-positive vertical delta, including 0 from a horizontal scroll, counts as
            // direction 2.
            scrollDirection = dy > 0 ? 1 : 2;
        }

    };

    @Override
    public void onFrame(long frameTimeNanos) {
        // Once 300 times are stored, further frames are dropped, though the frame callback keeps
        // reposting until stop.
        if (frameCount >= frameTimestamps.length) {
            return;
        }
        frameTimestamps[frameCount++] = frameTimeNanos;
    }

    private void startRecording() {
        if (recording) {
            return;
        }
        ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "startFrameRecorder");
        recording = true;
        // stopRecording hands the work thread a copy of the buffer, so resetting and refilling it
        // here cannot change times still being analysed.
        resetFrameCount();
        recorder.postFrameCallback();
    }

    private void stopRecording(String scrollDirection, String componentName) {
        if (!recording) {
            return;
        }
        ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "stopFrameRecorder frameIndex: " + frameCount);
        recorder.removeFrameCallback();
        long[] frameList = Arrays.copyOfRange(frameTimestamps, 0, frameCount);
        // The config id is read at stop time on the calling thread and travels with the copied
        // times.
        postObtainAndUpload(ApmContext.getInstance().getConfig().getConfigId(), frameList, scrollDirection, componentName);
        recording = false;
    }

    private void resetFrameCount() {
        frameCount = 0;
    }

    private void postObtainAndUpload(final String configId, final long[] timestamps, final String scrollDirection, final String componentName) {
        handler.post("ReleaseFrameRecorderStrategy#obtainFpsAndDropFrameInfoAndUpload", new Runnable() {
            @Override
            public void run() {
                buildFpsAndDropFrameInfo(timestamps, configId, scrollDirection, componentName);
            }
        });
    }

    private void buildFpsAndDropFrameInfo(final long[] frameList,
                                                 final String configId,
                                                 final String scrollDirection,
                                                 final String componentName) {
        if (frameList == null || frameList.length == 0) {
            ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "obtainFpsAndDropFrameInfoAndUpload frameList is empty, return.");
            return;
        }
        final int frameCount = frameList.length;
        // A sample spanning less than 200 ms (2E8 ns) from first to last frame is discarded.
        if (SafeCollections.get(frameList, frameCount - 1) - SafeCollections.get(frameList, 0) < 2E8f) {
            ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "obtainFpsAndDropFrameInfoAndUpload time too short return.");
            return;
        }

        // -1 means the reflective read in attach failed; drop levels need a valid interval.
        if (frameIntervalNanos < 0) {
            ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "reflect frameIntervalNanos failed! return!");
            return;
        }

        long duration;
        final List<Integer> fpsListLocal = new ArrayList<Integer>();
        final Map<Integer, Integer> dropFrameMap = new HashMap<Integer, Integer>();
        int lastFpsFrameIndex = 0;
        for (int i = 1; i < frameCount; i++) {
            // A fps window closes once it spans 2 s or more, or at the last frame, and counts only
            // if it spans at least 200 ms. Example: 120 frame intervals over 2.0 s give 120e9 /
            // 2e9 = 60; the long division truncates, and the result is capped at 60.
            if (SafeCollections.get(frameList, i) - SafeCollections.get(frameList, lastFpsFrameIndex) >= 2_000_000_000L || i == frameCount - 1) {
                duration = SafeCollections.get(frameList, i) - SafeCollections.get(frameList, lastFpsFrameIndex);
                if (duration >= 2E8f) {
                    final float fps = (float) ((i - lastFpsFrameIndex) * 1_000_000_000L / duration);
                    fpsListLocal.add(Math.min((int) fps, 60));
                    lastFpsFrameIndex = i;
                }
            }
            // whole frame intervals missed between two frames, rounded to the nearest interval
            final int costFrames = (int) ((SafeCollections.get(frameList, i) - SafeCollections.get(frameList, i - 1) - (frameIntervalNanos * 0.5)) / frameIntervalNanos);
            // Example with the 16,666,666 ns interval: a 50 ms gap gives (50,000,000 - 8,333,333)
            // / 16,666,666 = 2.5, truncated to 2. With the default thresholds, the first one
            // reached is 1 at index 4, so the level is 6 - 4 - 1 = 1. A normal 16.7 ms gap gives 0
            // and level 0.
            int level = 0;
            for (int j = 0; j < frameDropThresholds.length; j++) {
                if (costFrames >= SafeCollections.get(frameDropThresholds, j)) {
                    level = frameDropThresholds.length - j - 1;
                    break;
                }
            }
            // Every gap is counted once, keyed by its level rather than by its dropped-frame
            // count.
            if (dropFrameMap.containsKey(level)) {
                SafeCollections.put(dropFrameMap, level, NullUnboxGuard.unboxInteger(SafeCollections.get(dropFrameMap, level)) + 1);
            } else {
                SafeCollections.put(dropFrameMap, level, 1);
            }
        }

        ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "fps is: " + fpsListLocal);
        ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "dropFrame is: " + dropFrameMap);
        FpsAndDropFrameInfo result = new FpsAndDropFrameInfo(configId, fpsListLocal, dropFrameMap, scrollDirection, componentName);
        // Kept for the next pause-triggered upload and also pushed to listeners right away, on the
        // work thread.
        fpsInfoList.add(result);
        recorder.notifyCallbacks(result);
    }

    public static String buildReportJson(List<FpsAndDropFrameInfo> fpsAndDropFrameInfoList) {
        final ExtraInfo fpsReportInfo = ExtraInfo.Builder.create().setType(5)
                .setName("FPS")
                .setStartTime(0L)
                .setTimeSeconds(ApmContext.getInstance().getConfig().getCurrentTimeMillis() / 1000L)
                .build();
        Map<String, String> otherDatas = FrameRecorder2.getInstance().collectExtraData();
        FpsPayload payload = FpsPayload.Builder.create()
                .setDataInfo(fpsAndDropFrameInfoList).setExtraInfo(fpsReportInfo).setOtherData(otherDatas)
                .build();
        // The payload is serialized to a JSON string, set as the outer report's payload, and the
        // report is serialized again; the id is a random UUID without dashes.
        return JsonUtils.toJson(BaseReportInfo.Builder.newBuilder().setPayload(JsonUtils.toJson(payload)).setType("FPS")
                .setId(UUID.randomUUID().toString().replace("-", ""))
                .build());
    }

    private <T> T reflectFieldValue(Class c, String field, Object target) {
        try {
            Field declaredField = c.getDeclaredField(field);
            declaredField.setAccessible(true);
            return (T) declaredField.get(target);
        } catch (Throwable e) {
            ApmLogger.debug("Papm.Caton.ReleaseFrameRecorder", "reflectObject error.", e);
        }
        // A failed lookup or read is only logged and yields null.
        return null;
    }

}
