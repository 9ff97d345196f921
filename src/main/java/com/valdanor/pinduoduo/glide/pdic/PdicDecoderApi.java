/*
 * Contract for the native PDIC decoder: init loads it, isInitialized reports that, and getPdicInfo
 * and renderFrame decode.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.content.Context;
import android.graphics.Bitmap;

public interface PdicDecoderApi {
    void init(Context context);
    boolean isInitialized();
    int[] getPdicInfo(byte[] byteArray) throws PdicException;
    int renderFrame(byte[] byteArray, int offset, Bitmap bitmap, int loopCount) throws PdicException;
}
