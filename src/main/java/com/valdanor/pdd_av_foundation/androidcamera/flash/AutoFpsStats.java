/*
 * Measures frame rate over a sliding one-second window and decides for each frame whether to drop
 * it to bring the rate down toward a target. recordFrame stores each timestamp and sets currentFps
 * to the number of frames less than 1000 ms older than the newest one. It then asks
 * shouldDropFrame, which spaces drops using dropCycles, dropPending and frameCarry. recordFrame,
 * setTargetFps and reset share frameLock; the two getters read without it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AutoFpsStats {

    /**
     * 数据统计
     */
    private List<Long> timestamps = new ArrayList<>();
    private int currentFps = 0;
    private int targetFps;
    /**
     * Drops carried into the next needDropFrame: negative after interval dropping, the leftover
     * remainder after burst dropping.
     */
    private int frameCarry = 0;
    private int dropPending = 0;
    private int dropCycles = 0;
    private ReentrantLock frameLock = new ReentrantLock(false);

    public AutoFpsStats() {
    }

    public void setTargetFps(int targetFps) {
        frameLock.lock();
        Logger2.info("AutoFpsStats", "setTargetFps:" + targetFps);
        this.targetFps = targetFps;
        frameLock.unlock();
    }


    public boolean recordFrame(long frameTimeStampMs) {
        try {
            frameLock.lock();
            for (int i = SafeCollections.size(timestamps) - 1; i >= 0; i--) {
                if (frameTimeStampMs - NullUnboxGuard.unboxLong(SafeCollections.get(timestamps, i)) >= 1000) {
                    timestamps.remove(i);
                }
            }
            SafeCollections.add(timestamps, 0, frameTimeStampMs);
            currentFps = SafeCollections.size(timestamps);
            return shouldDropFrame();
        } finally {
            frameLock.unlock();
        }
    }

    /**
     * No frame is dropped while no target is set, no frame is counted, or the rate exceeds the
     * target by fewer than 5; target 30 allows up to 34. In the interval case fewer than half the
     * frames must go, so one of every currentFps/needDropFrame frames is dropped. Example: current
     * 47 and target 30 need 17 drops, so every second frame goes, and the carry -(47%17)/3 = -4
     * lowers the next need to 13.
     */
    private boolean shouldDropFrame() {
        if (targetFps == 0 || currentFps == 0) {
            return false;
        }
        // 当前帧率超出目标帧率不足5帧，不需要丢帧
        if (currentFps < targetFps + 5) {
            return false;
        }
        int needDropFrame = currentFps - targetFps + frameCarry;
        if (needDropFrame < 0) {
            frameCarry = 0;
            needDropFrame = 0;
        }
        // 需丢帧数不足当前帧率的一半时，按间隔丢帧
        if (needDropFrame > 0 && currentFps > 2 * needDropFrame) {
            // A burst left from the dense branch ends with one more drop here before interval
            // dropping resumes.
            if (dropPending > 0) {
                dropPending = 0;
                Logger2.debug("AutoFpsStats", "need dropframe 1");
                return true;
            }

            //每隔多少帧丢一次
            int skipCount = currentFps / needDropFrame;
            if (dropCycles >= skipCount) {
                dropCycles = 1;
                frameCarry = -(currentFps % needDropFrame) / 3;
                Logger2.debug("AutoFpsStats", "need dropframe 2");
                return true;
            } else {
                dropCycles++;
                Logger2.debug("AutoFpsStats", "no need dropframe 1");
                return false;
            }
        }

        // 需丢帧数达到当前帧率的一半以上
        dropCycles = 0;
        // 需要连续丢帧的次数
        int dropCycle = needDropFrame / targetFps;
        if (dropPending < dropCycle) {
            dropPending++;
            Logger2.debug("AutoFpsStats", "need dropframe 3");
            return true;
        }
        frameCarry = needDropFrame % targetFps;
        dropPending = 0;
        Logger2.debug("AutoFpsStats", "no need dropframe 2");
        return false;
    }

    public int getCurrentFps() {
        return currentFps;
    }

    public int getTargetFps() {
        return targetFps;
    }

    /**
     * Also clears the target, so no frames are dropped until setTargetFps is called again.
     */
    public void reset() {
        frameLock.lock();
        Logger2.info("AutoFpsStats", "reset");
        targetFps = 0;
        currentFps = 0;
        frameCarry = 0;
        dropPending = 0;
        dropCycles = 0;
        timestamps.clear();
        frameLock.unlock();
    }
}
