/*
 * Compares the average frame rate with the flash off and with the flash on. setMode picks which
 * bounded queue addSample feeds: mode 0 for off, mode 2 for on. computeResult runs when both
 * queues are full or when the mode changes. It averages the queues, stores the off, on and
 * difference values in a shared map, and clears the samples. takeResult hands that map out once
 * per computed result.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlashFpsAnalyzer {
    /**
     * History length comes from config, with 3 as the default.
     */
    private final int maxHistory = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.flash_fps_max_hist", "3"), 3);
    private int mode = 0;
    private Queue<Float> onFpsSamples = new BoundedQueue<>(maxHistory);
    private Queue<Float> offFpsSamples = new BoundedQueue<>(maxHistory);
    private Map<String, Float> result = new HashMap<>();
    private boolean hasResult;

    // Drops the oldest elements once the capacity is reached.
    public static class BoundedQueue<E> extends ConcurrentLinkedQueue<E> {
        private final int capacity;

        public BoundedQueue(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public boolean add(E e) {
            // With capacity 3 holding [a, b, c], adding d removes a from the head and leaves [b,
            // c, d].
            while (size() == capacity) {
                super.remove();
            }
            return super.add(e);
        }
    }

    private void clearSamples() {
        offFpsSamples.clear();
        onFpsSamples.clear();
    }

    public void setMode(int mode) {
        // Computes before switching, so samples gathered in the previous mode can close out a
        // result.
        if (this.mode != mode) {
            // mode changed
            computeResult();
        }
        this.mode = mode;
    }

    public void addSample(float sample) {
        // Samples taken in any other mode are dropped.
        if (mode == 0) {
            offFpsSamples.add(sample);
        } else if (mode == 2) {
            onFpsSamples.add(sample);
        }
        if (offFpsSamples.size() >= maxHistory && onFpsSamples.size() >= maxHistory) {
            computeResult();
        }
    }

    public void computeResult() {
        float offFps = averageFps(offFpsSamples);
        float onFps = averageFps(onFpsSamples);
        // An empty queue averages to 0, so nothing is stored and the samples are kept; for
        // example, off 30 and on 24 store a flash_fps_diff of -6.
        if (offFps != 0 && onFps != 0) {
            SafeCollections.put(result, "flash_off_fps", offFps);
            SafeCollections.put(result, "flash_on_fps", onFps);
            SafeCollections.put(result, "flash_fps_diff", onFps - offFps);
            hasResult = true;
            clearSamples();
        }
    }

    public Map<String, Float> takeResult() {
        if (hasResult) {
            hasResult = false;
            // Returns the same map object each time, and the next result overwrites it.
            return result;
        } else {
            return null;
        }
    }

    private float averageFps(Queue<Float> samples) {
        int size = samples.size();
        if (size == 0)
            return 0;
        float sum = 0;
        for (Float it : samples) {
            sum += NullUnboxGuard.toFloat(it);
        }
        return sum / size;
    }
}
