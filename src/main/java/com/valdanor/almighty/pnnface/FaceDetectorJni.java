/*
 * Declares the native calls of a face detector and exposes the stats query of ModelInference.
 * Every private native method except loadWithMd5 takes the long handle held in nativeHandle.
 * getModelStats passes that handle and the caller's arrays to native code, which fills the arrays
 * and reports success as a boolean.
 */
package com.valdanor.almighty.pnnface;

import com.valdanor.almighty.inference.ModelInference;

import java.nio.ByteBuffer;

public class FaceDetectorJni implements ModelInference {

    private native boolean close(long nativeHandle);

    private native long loadWithMd5(String modelPath, float gate, float facePercentThres, float eyeThres,
                                    float thresholdOfKpq, float facePercentThresOfVideo, String[] md5s, String[] versions);

    private native byte[][] detect(long nativeHandle, ByteBuffer[] input);

    public native int[][] getAndResetActionRecord();

    private native boolean loadWithAttriMd5(long nativeHandle, String attriModelPath, String[] md5s, String[] versions);

    private native boolean loadWithDenseMd5(long nativeHandle, String denseModelPath, String[] md5s, String[] versions);

    private native boolean getModelStatsNative(long nativeHandle, String[] key, float[] timeList, int[] countList,
                                               int[] errorModelList);

    /**
     * Starts at 0, and getModelStats passes whatever value it holds straight to native code.
     */
    private long nativeHandle = 0;

    @Override
    public boolean getModelStats(String[] key, float[] timeList, int[] countList, int[] errorModelList) {
        return getModelStatsNative(nativeHandle, key, timeList, countList, errorModelList);
    }

}
