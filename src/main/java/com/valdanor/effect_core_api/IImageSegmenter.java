/*
 * Declares an image-segmentation contract with the same model lifecycle as the face detector: init
 * or initAndWait with a mode, listeners per Context for model availability and download failure,
 * and explicit download. runImageSegmenter delivers its output as raw bytes to a callback, and
 * ImageSegmentAttribute holds a per-body alpha array.
 */
package com.valdanor.effect_core_api;

import android.content.Context;

import java.nio.ByteBuffer;

public interface IImageSegmenter {
    /**
     * Takes the wider IntCallback, while initAndWait requires ModelInitCallback; because
     * ModelInitCallback extends IntCallback, a ModelInitCallback instance fits both.
     */
    void init(String modelId, int mode, IntCallback callback);

    void addModelAvailableListener(Context context, Runnable runnable);

    void removeModelAvailableListener(Context context, Runnable runnable);

    void addModelDownloadFailedListener(Context context, Runnable runnable);

    void removeModelDownloadFailedListener(Context context, Runnable runnable);

    void downloadModel();

    void initAndWait(String modelId, int mode, ModelInitCallback callback);

    /**
     * Unlike the face and gesture detectors, the callback is the last parameter here.
     */
    void runImageSegmenter(ByteBuffer buffer, int width, int height, int rotation, int format, boolean mirror, int sceneId, ByteArrayCallback callback);

    void destory();

    public interface ByteArrayCallback {
        void onDataReady(byte[] data);
    }

    public interface IntCallback {
        void onResult(int result);
    }

    public interface ModelInitCallback extends IntCallback {
    }

    /**
     * imageAlphaChannelList stays null and bodyId stays at -1.0f until something assigns them.
     */
    public static class ImageSegmentAttribute {
        public float[] imageAlphaChannelList = null;
        public float bodyId = -1.0f;
    }
}
