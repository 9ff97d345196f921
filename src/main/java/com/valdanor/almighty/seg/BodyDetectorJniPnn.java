/*
 * Declares the native calls of a body detector; apart from loadWithMd5, each one takes the long
 * handle kept in nativeHandle. getModelStats passes that handle and the caller's arrays to native
 * code, which fills them and returns success.
 */
package com.valdanor.almighty.seg;

import com.valdanor.almighty.inference.ModelInference;

import java.nio.ByteBuffer;

public class BodyDetectorJniPnn implements ModelInference {


    private native boolean close(long nativeHandle);

    private native long loadWithMd5(String detectModelPath, String[] md5s, String[] versions, int type);

    private native byte[][] detect(long nativeHandle, ByteBuffer[] input);

    private native boolean getModelStatsNative(long nativeHandle, String[] key, float[] timeList, int[] countList,
                                               int[] errorModelList);

    private long nativeHandle = 0;

    @Override
    public boolean getModelStats(String[] key, float[] timeList, int[] countList, int[] errorModelList) {
        return getModelStatsNative(nativeHandle, key, timeList, countList, errorModelList);
    }

}
