/*
 * Measures per-frame cost and frame rate for one pipeline stage. Frames are timed either by
 * markStart/markEnd pairs or by giving addSample a duration, and each duration falls into one of
 * five latency buckets. getStats or flushStats reports the frame rate since the previous report
 * along with bucket counts and duration sums, then clears them, so each report covers one window.
 * The recording and reporting methods are synchronized, so samples and reports can come from
 * different threads.
 */
package com.valdanor.pdd_av_foundation.androidcamera.error;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FpsCounter {
    //桶阈值：四个级别，0～40，40～70，70～100,>100
    private int[] latency_thresh = {0, 40, 70, 100, 200};
    //延迟计数桶计数：四个级别
    private int[] lacount = {0, 0, 0, 0, 0};
    //每个桶的时间总和
    private float[] ladursum = {0, 0, 0, 0, 0};
    //GL渲染帧率计数：所有渲染的帧累计
    private float lafrmsum = 0;
    //帧率时间窗口起始点ms
    private long lbeg_time_ms = 0;
    //帧耗时检测起始
    private long st_time_ms = 0;
    //总耗时计数
    private float lasum = 0;
    //总帧数计数
    private float lacnt = 0;
    /**
     * Running sums and extremes of positive durations; unlike the bucket arrays, only reset()
     * clears them, not a report.
     */
    private float window_sum = 0;
    private float window_count = 0;
    private float max_cost = 0;
    /**
     * Zero means no positive sample yet, and recordCost relies on this when taking the first
     * minimum.
     */
    private float min_cost = 0;
    private int slow_count = 0;
    /**
     * Reported again when a report comes 200 ms or less after the previous one.
     */
    private float last_fps = 0;
    //超过阈值统计耗时过大次数
    private static int exception_report_render_cost_thresh = 3000;
    /**
     * Chooses the threshold set in the constructor and whether slow frames are flagged (type 2
     * only).
     */
    private int render_type;
    private boolean slow_frame = false;

    /**
     * Types 0, 3, 4 and 5 read the capture thresholds and every other type reads the render/detect
     * ones; index 0 stays 0, so any positive duration lands in some bucket.
     */
    public FpsCounter(int type, CameraInnerConfig config) {
        render_type = type;
        //获取各个点的阈值
        if (type == 0 || type == 3 || type == 4 || type == 5) {
            latency_thresh[1] = config.getCaptureLaThresh();
            latency_thresh[2] = config.getCaptureLbThresh();
            latency_thresh[3] = config.getCaptureLcThresh();
            latency_thresh[4] = config.getCaptureLdThresh();
        } else {
            latency_thresh[1] = config.getRenderDetectLaThresh();
            latency_thresh[2] = config.getRenderDetectLbThresh();
            latency_thresh[3] = config.getRenderDetectLcThresh();
            latency_thresh[4] = config.getRenderDetectLdThresh();
        }
        // The field is static, so the value from the most recently built counter applies to all
        // counters.
        exception_report_render_cost_thresh = config.getRenderCostExceptionThresh();
    }

    //内部方法，用来区分桶
    private void recordCost(int dur_ms) {
        // The scan from the top finds the highest threshold the duration exceeds, provided the
        // thresholds ascend; with {0,40,70,100,200}, 85 ms fails 200 and 100 and lands in bucket
        // 2.
        for (int i = 4; i >= 0; --i) {
            if (dur_ms > SafeCollections.get(latency_thresh, i)) {
                lacount[i] = SafeCollections.get(lacount, i) + 1;
                ladursum[i] = SafeCollections.get(ladursum, i) + dur_ms;
                break;
            }
        }
        // Every sample counts toward fps, including durations of 0 or less, which go into no
        // bucket and no sum.
        ++lafrmsum;
        if(dur_ms > 0) {
            lasum += dur_ms;
            ++lacnt;
            ++window_count;
            window_sum += dur_ms;
            if (max_cost < dur_ms) {
                max_cost = dur_ms;
            }
            if (min_cost == 0 || min_cost > dur_ms) {
                min_cost = dur_ms;
            }
        }
    }

    /**
     * For callers that time frames themselves; the first sample also opens the fps window.
     */
    public synchronized void addSample(int dur_ms) {
        // 计算fps
        long time_ms = SystemClock.elapsedRealtime();
        if (lbeg_time_ms == 0) {
            lbeg_time_ms = time_ms;
        }
        recordCost(dur_ms);
    }

    /**
     * A second markStart before markEnd only moves the start time, so the earlier open frame is
     * never recorded.
     */
    public synchronized void markStart() {
        // 计算fps
        long time_ms = SystemClock.elapsedRealtime();
        st_time_ms = time_ms;
        if (lbeg_time_ms == 0) {
            lbeg_time_ms = time_ms;
        }
    }

    /**
     * Does nothing unless a markStart is pending.
     */
    public synchronized void markEnd() {
        finishPending();
    }

    //内部方法，用来结算出本次耗时的相关指标
    private void finishPending() {
        // 计算耗时
        if (st_time_ms > 0) {
            long time_ms = SystemClock.elapsedRealtime();
            int dur_ms = (int) (time_ms - st_time_ms);
            // The flag stays set until reset(), and only frames timed through markStart/markEnd
            // can set it.
            if(render_type == 2 && dur_ms > exception_report_render_cost_thresh) {
                slow_frame = true;
            }
            recordCost(dur_ms);
            st_time_ms = 0;
        }
        st_time_ms = 0;
    }

    //内部方法，用来组装stats数据,这里会进行fps的统计
    private HashMap<String, ArrayList<Float>> buildStats() {
        HashMap<String, ArrayList<Float>> stats = new HashMap<>();
        ArrayList<Float> arra = new ArrayList<Float>();
        ArrayList<Float> arrb = new ArrayList<Float>();
        // 计算fps 时间间隔超过0.2s 才计算帧率，不然时间间隔过小，帧率不稳定
        long time_ms = SystemClock.elapsedRealtime();
        float fps;
        long interval = 0;
        // With no window started, interval stays 0 and the previous fps is reused.
        if (lbeg_time_ms > 0) {
            interval = time_ms - lbeg_time_ms;
        }

        if (interval > 200) {
            // For example, 45 frames over 1500 ms give 45 * 1000 / 1500 = 30.0 fps.
            fps = lafrmsum * 1000.0f / interval;
        } else {
            fps = last_fps;
        }

        // The window restarts on every report, including when the previous fps was reused, so
        // frames counted in a window of 200 ms or less are not carried into the next one.
        lafrmsum = 0;
        lbeg_time_ms = time_ms;
        last_fps = fps;
        // 统计延迟
        slow_count = SafeCollections.get(lacount, 3) + SafeCollections.get(lacount, 4);
        // Copies each bucket into the report, then zeroes it for the next window.
        for (int i = 0; i < 5; ++i) {
            arra.add((float) SafeCollections.get(lacount, i));
            arrb.add(SafeCollections.get(ladursum, i));
            lacount[i] = 0;
            ladursum[i] = 0;
        }

        // fps is wrapped in a list to fit the map's value type.
        ArrayList<Float> fpswrap = new ArrayList(Arrays.asList(fps));
        SafeCollections.put(stats, "fps", fpswrap);//1个
        SafeCollections.put(stats, "counts", arra);//5个
        SafeCollections.put(stats, "durations", arrb);//5个
        return stats;
    }

    public synchronized HashMap<String, ArrayList<Float>> getStats() {
        return buildStats();
    }

    /**
     * 先结算当前未结束的帧耗时，再返回统计数据
     * */
    public synchronized HashMap<String, ArrayList<Float>> flushStats() {
        finishPending();
        return buildStats();
    }

    /**
     * Returns every counter to its freshly built state; thresholds are kept.
     */
    public synchronized void reset() {
        lafrmsum = 0;
        lbeg_time_ms = 0;
        st_time_ms = 0;
        for (int i = 0; i < 5; ++i) {
            lacount[i] = 0;
            ladursum[i] = 0;
        }
        lasum = 0;
        lacnt = 0;
        window_count = 0;
        window_sum = 0;
        max_cost = 0;
        min_cost = 0;
        slow_count = 0;
        last_fps = 0;
        slow_frame = false;
    }

    public boolean isSlowRenderDetected() {
        return slow_frame;
    }

}
