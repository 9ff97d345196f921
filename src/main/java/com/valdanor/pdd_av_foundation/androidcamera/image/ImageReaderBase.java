/*
 * Holds one YUV 4:2:0 frame copied out of an Image into a ByteBuffer, along with its width, height
 * and chroma layout. fillFromImage sizes the buffer (pooled, direct or heap) and a subclass fills
 * it. The getters then return the frame; on the first request they convert the chroma to layout 1
 * and write the result back, so later calls skip the work.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

import android.graphics.ImageFormat;
import android.media.Image;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.PddFrameManager;

import java.nio.ByteBuffer;

/**
 * 用于从Image快速读取YUV数据的Reader
 */
public class ImageReaderBase {

    protected int width;
    protected int height;
    /**
     * Sized to width*height*12/8 bytes; a frame must be filled in before getConvertedBuffer or
     * getConvertedBytes, both of which dereference it.
     */
    protected ByteBuffer buffer;
    protected int yCopyMode = 0;
    protected int uvCopyMode = 0;
    protected boolean useDirectBuffer = true;
    /**
     * Token from the frame pool; it is updated only when the buffer comes from the pool and
     * otherwise keeps its earlier value.
     */
    protected Integer bufferToken = 0;
    // 1: NV21, 2: I420, 3: NV12
    protected int uvLayout = 1;

    public Integer getBufferToken() {
        return bufferToken;
    }

    public int getUvLayout() {
        return uvLayout;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getConvertedBuffer() {
        buffer.rewind();
        ByteBuffer ret;
        if (getUvLayout() != 1) {
            byte[] origin = new byte[buffer.capacity()];
            buffer.get(origin);
            buffer.rewind();
            ret = ByteBuffer.allocateDirect(buffer.capacity());
            byte[] converted;
            if (getUvLayout() == 2) {
                converted = convertNv12ToNv21(origin, getWidth(), getHeight());
            } else {
                converted = this.convertNv21ToNv12(origin, getWidth(), getHeight());
            }
            // After conversion the buffer holds layout 1 bytes, so a repeat call takes the else
            // branch and returns the buffer itself.
            uvLayout = 1;
            buffer.put(converted);
            buffer.rewind();
            ret.put(converted);
            ret.rewind();
        } else {
            // No copy is made: the caller shares the reader's own buffer, rewound to position 0.
            ret = buffer;
        }
        return ret;
    }

    public byte[] getConvertedBytes() {
        buffer.rewind();
        byte[] ret;
        if (getUvLayout() != 1) {
            byte[] origin = new byte[buffer.capacity()];
            buffer.get(origin);
            buffer.rewind();
            byte[] converted;
            if (getUvLayout() == 2) {
                converted = convertNv12ToNv21(origin, getWidth(), getHeight());
            } else {
                converted = this.convertNv21ToNv12(origin, getWidth(), getHeight());
            }
            uvLayout = 1;
            buffer.put(converted);
            buffer.rewind();
            ret = converted;
        } else {
            if (buffer.isDirect()) {
                ret = new byte[buffer.capacity()];
                buffer.get(ret);
                buffer.rewind();
            } else {
                // A heap buffer hands out its backing array, so writes to the result change the
                // stored frame; a direct buffer has no accessible array and is copied instead.
                ret = buffer.array();
            }
        }
        return ret;
    }

    public void fillFromImage(Image image, boolean fromPool) {
        //use buffer pool
        width = image.getWidth();
        height = image.getHeight();
        if (useDirectBuffer) {
            if (fromPool) {
                PddFrameManager.BufferItem bufferItem = PddFrameManager
                        .getInstance()
                        .obtainBuffer(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
                buffer = bufferItem.buffer;
                bufferToken = bufferItem.token;
            } else {
                buffer = ByteBuffer.allocateDirect(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
            }
        } else {
            buffer = ByteBuffer.allocate(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
        }
    }

    /**
     * NV12是yyyy uv uv
     * NV21是yyyy vu vu
     */
    private byte[] convertNv12ToNv21(byte[] nv12, int width, int height) {
        byte[] nv21 = new byte[nv12.length];
        int length = width * height;
        System.arraycopy(nv12, 0, nv21, 0, length);
        // Takes one byte from each quarter-size block after the Y plane, the second block's byte
        // first. With width 4 and height 2, length is 8: i = 0 writes nv21[8] = nv12[10] and
        // nv21[9] = nv12[8], then i = 2 writes nv21[10] = nv12[11] and nv21[11] = nv12[9].
        for (int i = 0; i < length / 2; i += 2) {
            nv21[length + i] = nv12[length / 4 + (length + i / 2)];
            nv21[length + i + 1] = nv12[length + i / 2];
        }
        return nv21;
    }

    private byte[] convertNv21ToNv12(byte[] nv21, int width, int height) {
        byte[] nv12 = new byte[nv21.length];
        int length = width * height;
        System.arraycopy(nv21, 0, nv12, 0, length);
        // Swaps each chroma byte pair, so applying it twice restores the input.
        for (int i = 0; i < length / 2; i += 2) {
            nv12[length + i] = nv21[length + i + 1];
            nv12[length + i + 1] = nv21[length + i];
        }
        return nv12;
    }
}
