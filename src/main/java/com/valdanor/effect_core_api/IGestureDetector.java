/*
 * Declares a hand-gesture detector contract: a model is initialized with a result-code callback,
 * buffers are submitted to detectGesture with results returned as raw bytes, and destroy releases
 * it; HandAttribute holds one hand's detection.
 */
package com.valdanor.effect_core_api;

import android.graphics.RectF;

import java.nio.ByteBuffer;

public interface IGestureDetector {
    void init(String modelId, ModelInitCallback callback);

    void destroy();

    void detectGesture(ByteArrayCallback callback, ByteBuffer buffer, int width, int height, int rotation, int format, boolean mirror, int sceneId, int maxHandCount, boolean enableKeypoints);

    public interface ByteArrayCallback {
        void onDataReady(byte[] data);
    }

    public interface IntCallback {
        void onResult(int result);
    }

    public interface ModelInitCallback extends IntCallback {
    }

    /**
     * numPoints and points are separate fields, and nothing here keeps the count in step with the
     * array length.
     */
    public static class HandAttribute {
        public int handId = -1;
        public float handProb = 0.0f;
        public RectF handLocations = null;
        public int numPoints = 0;
        public float[] points = null;
        public int classId = 0;
    }
}
