/*
 * Every loopCount-th frame whose buffer is direct and holds at least width*height bytes goes to
 * native TronApi code. It tests whether the Y data passes a luma threshold and/or computes its
 * average Y. Outcomes and timings go into the caller's array. The frame counter belongs to each
 * instance.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.SystemClock;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;

import java.nio.ByteBuffer;

public class BlackFrameDetector {
    /**
     * Both config values are read once, when the detector is constructed, so later config changes
     * reach only new instances.
     */
    private final int yThreshold = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.black_detect_y_threshold", "10"), 10);
    private final int loopCount = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.black_detect_frame_loop_cnt", "30"), 30);
    private long frameCounter = 0;

    // result[0]: 0 = skipped, 1 = over the threshold, 2 = below it; result[1] and result[3] hold costs in ms
    public void analyze(PddFrame.ByteBufferFrame frame, boolean detectBlackFrame, boolean calcYAvg, int[] result) {
        if (frame.getByteBuffer() == null || !frame.getByteBuffer().isDirect()) {
            result[0] = 0;
            return;
        }
        // Counted only after the buffer check, so frames without a direct buffer do not advance
        // the interval.
        frameCounter++;

        // With loopCount 30, only the 30th, 60th, 90th and later counted frames are analyzed.
        if (frameCounter % loopCount != 0) {
            result[0] = 0;
            return;
        }

        long start = System.currentTimeMillis();
        // duplicate shares the bytes but has its own position, so rewinding it leaves the caller's
        // buffer position untouched.
        ByteBuffer buffer = frame.getByteBuffer().duplicate();
        buffer.rewind();

        int srcSize = frame.getWidth() * frame.getHeight();
        // srcSize is the Y-plane size: a 1280x720 frame needs a capacity of at least 921600 bytes.
        if (srcSize == 0 || srcSize > buffer.capacity()) {
            result[0] = 0;
            return;
        }
        if (detectBlackFrame) {
            boolean over = TronApi.overThreshold(buffer, frame.getWidth(), frame.getHeight(), 100, yThreshold);
            // When detectBlackFrame is false, result[0] keeps whatever the caller left in it, even
            // on an analyzed frame.
            result[0] = over ? 1 : 2;
            result[1] = (int) (System.currentTimeMillis() - start);
        }
        if (calcYAvg) {
            start = SystemClock.elapsedRealtime();
            result[2] = TronApi.avgYVal(buffer, frame.getWidth(), frame.getHeight(), 100);
            result[3] = (int) (SystemClock.elapsedRealtime() - start);
        }
    }

}
