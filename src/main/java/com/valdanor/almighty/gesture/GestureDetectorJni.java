/*
 * Declares native methods that return or take a long handle. It implements ModelInference with a
 * getModelStats that always returns false and leaves its arrays untouched.
 */
package com.valdanor.almighty.gesture;

import com.valdanor.almighty.inference.ModelInference;

import java.nio.ByteBuffer;

public class GestureDetectorJni implements ModelInference {
    private long nativeHandle = 0;

    private native long loadWithMd5(String str, String[] strings, String[] strings2);

    private native boolean close(long j);

    private native byte[][] detect(long j, ByteBuffer[] byteBuffers);

    @Override
    public boolean getModelStats(String[] strings, float[] fs, int[] iArr, int[] iArr2) {
        return false;
    }
}
