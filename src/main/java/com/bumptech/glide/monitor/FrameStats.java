/*
 * Measures the gaps between drawn frames of one animation and reports them through the hub. The
 * first recordFrame() after construction or finish() clears the list and stamps a time. Each later
 * call keeps the gap if it fits the expected range. finish() resets the stamp and reports only if
 * a gap was kept. Both methods do nothing while the hub has no listener.
 */
package com.bumptech.glide.monitor;

import com.bumptech.glide.util.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * 帧统计指标
 *
 */
public class FrameStats {
    /**
     * 名称
     */
    public String name;
    public String tag;
    public String url;
    /**
     * 索引
     */
    public int index;
    /**
     * 一帧期望间隔
     */
    public long expectedInterval;
    /**
     * 每一帧的间隔
     */
    public List<Long> frameIntervals;
    public long totalDuration;

    public long lastFrameTime = 0;

    public FrameStats(String name, String url, String tag, int index, int expectedInterval) {
        this.name = name;
        this.url = url;
        this.tag = tag;
        this.index = index;
        this.expectedInterval = expectedInterval;
        frameIntervals = new ArrayList<>();
    }

    /**
     * 记录当前绘制帧
     */
    public void recordFrame() {
        MonitorHub hub = MonitorHub.getInstance();
        if (!hub.hasListener()) {
            return;
        }
        if (lastFrameTime == 0) {
            frameIntervals.clear();
            lastFrameTime = Clock.now();
        } else if (lastFrameTime > 0) {
            long curTime = Clock.now();
            long delta = Clock.between(curTime, lastFrameTime);
            // A gap is kept only if it lies strictly between one and three expected intervals.
            // With an expected interval of 16, a gap of 20 is kept, but 16 or 48 are not. The size
            // check lets the list reach 11 entries.
            if (frameIntervals.size() <= 10 && delta > expectedInterval && delta < 3 * expectedInterval) {
                frameIntervals.add(delta);
            }
            lastFrameTime = curTime;
        }
    }

    /**
     * 结束统计并上报统计数据
     */
    public void finish() {
        MonitorHub hub = MonitorHub.getInstance();
        if (!hub.hasListener()) {
            return;
        }
        lastFrameTime = 0;
        if (frameIntervals.size() == 0) {
            return;
        }
        hub.notifyFrameStats(this);
    }
}
