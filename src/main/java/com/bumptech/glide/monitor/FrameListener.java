package com.bumptech.glide.monitor;

import com.bumptech.glide.load.model.ImageLoadRecord;

/**
 * 帧回调
 */
public interface FrameListener {
    /**
     * 帧轮询
     * @param frameIndex 当前帧序号
     */
    void onFrameIndex(int frameIndex);

    /**
     * 帧时间
     * @param time 时间
     * @param loadRecord 加载记录
     * @param stage 阶段
     */
    void onFrameTime(long time, ImageLoadRecord loadRecord, int stage);

    /**
     * 帧事件
     * @param event 事件
     * @param time 时间
     * @param loadRecord 加载记录
     * @param stage 阶段
     */
    void onFrameEvent(String event, long time, ImageLoadRecord loadRecord, int stage);

    /**
     * Ignores every callback. It can be passed wherever a listener is required, so callers never
     * need null checks.
     */
    FrameListener NOOP = new FrameListener() {
        @Override
        public void onFrameIndex(int frameIndex) {

        }

        @Override
        public void onFrameTime(long time, ImageLoadRecord loadRecord, int stage) {

        }

        @Override
        public void onFrameEvent(String event, long time, ImageLoadRecord loadRecord, int stage) {

        }
    };
}
