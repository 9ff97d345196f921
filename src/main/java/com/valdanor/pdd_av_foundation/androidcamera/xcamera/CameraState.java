package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera State - Shared state for camera operations
 *
 * 相机状态 - 相机操作的共享状态
 */
public class CameraState {
    /**
     * Tracks whether camera is currently in the process of closing
     * 跟踪相机当前是否正在关闭过程中
     */
    public AtomicBoolean isClosing = new AtomicBoolean(false);

    public AtomicBoolean isOpening = new AtomicBoolean(false);

    /**
     * Open bookkeeping of the operations: open retries (reset on success or close), whether the
     * single plain reopen was tried, an open waiting for preload to finish (with its operation id
     * and pendingSurface), whether the camera API was already switched once, and the open/active
     * marks cleared when an open starts or a close runs.
     */
    public AtomicInteger retryCount = new AtomicInteger(0);
    public AtomicBoolean reopenTried = new AtomicBoolean(false);
    public AtomicBoolean pendingOpen = new AtomicBoolean(false);
    public String pendingOperationId;
    public AtomicBoolean isOpen = new AtomicBoolean(false);
    public AtomicBoolean openFlag = new AtomicBoolean(false);
    public AtomicBoolean activeFlag = new AtomicBoolean(false);

    /**
     * Number of camera switch retry attempts made
     * Incremented on each switch retry, cleared to zero when a switch succeeds
     * 执行的相机切换重试次数，每次重试时递增，切换成功时清零
     */
    public AtomicInteger switchRetryCount = new AtomicInteger(0);

    /**
     * Indicates whether camera switch is currently in progress
     * 表示相机切换当前是否正在进行
     */
    public AtomicBoolean isSwitching = new AtomicBoolean(false);

    /**
     * Frame counter
     * 帧计数器
     */
    public AtomicInteger frameCounter = new AtomicInteger(0);

    /**
     * Indicates whether camera preview is in preload mode
     * 表示相机预览是否处于预加载模式
     */
    public AtomicBoolean isPreloading = new AtomicBoolean(false);

    /**
     * Start timestamp, cleared by {@link #resetCounters()}
     * 开始时间戳，由 {@link #resetCounters()} 清零
     */
    public long startTimeMillis;

    /**
     * Error count, cleared by {@link #resetCounters()}
     * 错误计数，由 {@link #resetCounters()} 清零
     */
    public int errorCount;


    /**
     * Indicates if the device runs in pad horizontal camera mode.
     * Set from the activity given in the camera config.
     *
     * 表示设备是否处于 PAD 横屏模式，由相机配置中的 Activity 决定。
     */
    public boolean isPadHorizontal = false;

    /**
     * Camera ID for pending close
     * 待处理关闭的相机ID
     */
    public String pendingCameraId;


    /**
     * Surface reference for pending close operation
     * 待处理关闭操作的Surface引用
     */
    public Object pendingSurface;
    /**
     * Logging tag
     * 日志标签
     */
    public String logTag ;

    /**
     * Only the tag is set here. Flags start false, counters start at 0 and the pending fields
     * start null.
     */
    public CameraState(String tag) {
      logTag = tag;
    }

    /**
     * Resets the start timestamp and error count
     *
     * 重置开始时间戳和错误计数
     */
    public void resetCounters() {
        // Clears only these two fields. switchRetryCount, frameCounter and the flags keep their
        // values.
        startTimeMillis = 0;
        errorCount = 0;
    }
}
