/*
 * Declares the contract for a face-landmark detector that is backed by a model. A model is set up
 * either with a callback-based init or with the blocking-style initAndWait, and can also be
 * preloaded or downloaded, with listeners added per Context for availability and download failure.
 * Image buffers go to detectFaceLandmark, which reports its results as raw bytes through a
 * callback rather than a return value. FaceAttribute and FaceBean are plain data holders for
 * per-face results.
 */
package com.valdanor.effect_core_api;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface IFaceDetector {
    void init(String modelId, String scene, ModelInitCallback callback);

    void addModelAvailableListener(Context context, Runnable runnable);

    void removeModelAvailableListener(Context context, Runnable runnable);

    void addModelDownloadFailedListener(Context context, Runnable runnable);

    void removeModelDownloadFailedListener(Context context, Runnable runnable);

    void downloadModel();

    void initAndWait(String modelId, String scene, ModelInitCallback callback);

    void preload(String modelId, ModelInitCallback callback);

    void initOptModelAndWait(String modelId, ModelInitCallback callback);

    /**
     * The result arrives asynchronously as a byte array in callback.onDataReady; the per-feature
     * flags and maxFaceCount shape what the detector is asked to compute for this one buffer.
     */
    void detectFaceLandmark(ByteArrayCallback callback, ByteBuffer buffer, int width, int height, int rotation, int format, boolean mirror, int sceneId, int maxFaceCount, boolean enableExtendedLandmarks, boolean enableEyeLandmarks, boolean enableMouthLandmarks, boolean enableFaceAttributes, int detectMode, int frameIndex);

    void destroy();

    public interface ByteArrayCallback {
        void onDataReady(byte[] data);
    }

    public interface IntCallback {
        void onResult(int result);
    }

    /**
     * Adds no members to IntCallback, so any int-consuming lambda satisfies it.
     */
    public interface ModelInitCallback extends IntCallback {
    }

    /**
     * Public mutable fields start at -1.0f, 0, false or null, so a consumer must handle null lists
     * for any feature that was not filled in.
     */
    public static class FaceAttribute {
        public float faceId = -1.0f;
        public ArrayList<Float> faceLandMarksList = null;
        public RectF faceBorder = null;
        public boolean openBigEye = false;
        public float pitch = -1.0f;
        public float yaw = -1.0f;
        public float roll = -1.0f;
        public int trigger = 0;
        public ArrayList<Float> extendedLandmarksList = null;
        public ArrayList<Float> leftEyeIrisList = null;
        public ArrayList<Float> leftEyeLandMarksList = null;
        public ArrayList<Float> rightEyeIrisList = null;
        public ArrayList<Float> rightEyeLandMarksList = null;
        public ArrayList<Float> mouthLandMarksList = null;
        public ArrayList<Float> faceAttrList = null;
    }

    /**
     * Holds the landmarks list and rect by reference: the constructor and setters assign the given
     * objects directly, so later changes to them are visible through the getters.
     */
    public static class FaceBean {
        private float confidence;
        private ArrayList<PointF> landmarks;
        private RectF rect;

        /**
         * The argument order (landmarks, confidence, rect) differs from the field declaration
         * order.
         */
        public FaceBean(ArrayList<PointF> landmarks, float confidence, RectF rect) {
            this.landmarks = landmarks;
            this.confidence = confidence;
            this.rect = rect;
        }

        public ArrayList<PointF> getLandmarks() {
            return this.landmarks;
        }

        public float getConfidence() {
            return this.confidence;
        }

        public void setLandmarks(ArrayList<PointF> landmarks) {
            this.landmarks = landmarks;
        }

        public void setConfidence(float confidence) {
            this.confidence = confidence;
        }

        public void setRect(RectF rect) {
            this.rect = rect;
        }

        public RectF getRect() {
            return this.rect;
        }
    }
}
