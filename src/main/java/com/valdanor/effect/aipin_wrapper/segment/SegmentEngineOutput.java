/*
 * Decodes one raw segmentation result into a mask size and a float array of alpha values. The
 * bytes are floats in native order: width, then height, then width×height alpha values. Null or
 * empty input clears the result and sets a default size.
 */
package com.valdanor.effect.aipin_wrapper.segment;

import com.valdanor.effect.aipin_wrapper.core.EngineOutput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SegmentEngineOutput extends EngineOutput {
    private String TAG = "aipin_wrapper.SegmentEngineOutput";

    public static class SegmentInfo {
        public float[] imageAlphaChannelList = null;
    }

    public SegmentInfo segmentInfo = null;

    public int imageSegmentWidth;
    public int imageSegmentHeight;

    @Override
    public void parseFromByteBuffer(byte[] byteBuffer){
        super.parseFromByteBuffer(byteBuffer);
        if (byteBuffer == null || byteBuffer.length == 0) {
            segmentInfo = null;

            // With no data, the mask is absent and the size falls back to 144×256.
            imageSegmentWidth = 144;
            imageSegmentHeight = 256;
        } else {
            segmentInfo = new SegmentInfo();
            // Native byte order is used because the floats are read in the host's layout.
            ByteBuffer buffer = ByteBuffer.wrap(byteBuffer).order(ByteOrder.nativeOrder());

            //first two floats are width and height
            FloatBuffer floatBuffer = buffer.asFloatBuffer();
            float floatWidth = floatBuffer.get();
            float floatHeight = floatBuffer.get();

            // The float header is truncated to int, so 144.0 becomes 144.
            int width = (int)(floatWidth);
            int height = (int)(floatHeight);

            int remainingSize = floatBuffer.remaining();
            int valuesSize = width * height;
            segmentInfo.imageAlphaChannelList = new float[valuesSize];

            // Exactly width×height floats are read. For example, 144×256 needs 36864 values after
            // the header, which is 147464 bytes in total. Any extra floats are ignored, and too
            // few make get throw BufferUnderflowException.
            for (int i = 0; i < valuesSize; ++i) {
                segmentInfo.imageAlphaChannelList[i] = floatBuffer.get();
            }

            imageSegmentWidth = width;
            imageSegmentHeight = height;
        }
    }

}
