/*
 * Fills the base reader's buffer from a YUV_420_888 Image: first the Y plane, then the chroma
 * planes, with any row padding stripped. The chroma pixel strides decide the layout stored in
 * uvLayout (1 when the V pixel stride is 2, 3 when the U pixel stride is 2, otherwise 2), and the
 * converting getters of the base class use it later. The first frame also records its stride case
 * in yRowStride, yCopyMode and uvCopyMode.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

import android.media.Image;

import com.valdanor.core.log.Logger2;

import java.nio.ByteBuffer;

/**
 * 主要用于Image转为BYTE数组
 */
public class YuvImageReader extends ImageReaderBase {

    public int yRowStride = 0;

    public YuvImageReader() {
        useDirectBuffer = true;
    }

    public YuvImageReader(boolean useDirectBuffer) {
        this.useDirectBuffer = useDirectBuffer;
    }

    @Override
    public void fillFromImage(Image image, boolean fromPool) {
        super.fillFromImage(image, fromPool);
        Image.Plane[] planes = image.getPlanes();
        // Order matters: both planes append at the buffer's position, so Y has to go in before the
        // chroma.
        copyYPlane(buffer, planes[0]);
        copyUVPlanes(buffer, planes[1], planes[2]);
    }

    private void copyYPlane(ByteBuffer buffer, Image.Plane planeY) {
        // Copy Y
        int rowStride = planeY.getRowStride();
        ByteBuffer byteBuffer = planeY.getBuffer();
        // Kept from the first frame only; later frames with another stride do not update it.
        if (yRowStride == 0) {
            yRowStride = rowStride;
        }
        if (rowStride == width) {
            buffer.put(byteBuffer);
        } else if (width < rowStride) {
            //2. 不等则有余量，需要取出并计算目标Buffer内真实offset
            copyRows(byteBuffer, width, rowStride, height);
        }
        // 1 means the rows were packed and 2 means padding was stripped; it is set once.
        if (yCopyMode == 0) {
            yCopyMode = rowStride == width ? 1 : 2;
        }
    }

    private void copyUVPlanes(ByteBuffer buffer, Image.Plane planeU, Image.Plane planeV) {
        // Copy UV. 有以下几种情况
        // 1. UV数量为w*h/2, 且分别在UV两个plane里
        // 2. VU交错存储在一个plane里
        int uvPixelStrideU = planeU.getPixelStride();
        int uvPixelStrideV = planeV.getPixelStride();
        // V is checked first, so a frame whose U and V planes both have pixel stride 2 is read as
        // layout 1 from the V plane's buffer.
        if (uvPixelStrideV == 2) {
            // NV21
            uvLayout = 1;
            int stride = planeV.getRowStride();
            ByteBuffer byteBuffer = planeV.getBuffer();
            if (stride == width) {
                buffer.put(byteBuffer);
            } else if (width < stride) {
                copyRows(byteBuffer, width, stride, height / 2);
            }

            if (uvCopyMode == 0) {
                Logger2.info("CameraImageFastReader", "getUV: nv21, width: %d, stride: %d", width, stride);

                // The codes are 11/12 for layout 1, 21/22 for layout 3 and 31/32 for layout 2; the
                // second digit is 1 when the rows were packed and 2 when padding was stripped.
                uvCopyMode = stride == width ? 11 : 12;
            }
        } else if (uvPixelStrideU == 2) {
            // NV12
            uvLayout = 3;
            int stride = planeU.getRowStride();
            ByteBuffer byteBuffer = planeU.getBuffer();

            if (stride == width) {
                buffer.put(byteBuffer);
            } else if (width < stride) {
                copyRows(byteBuffer, width, stride, height / 2);
            }

            if (uvCopyMode == 0) {
                Logger2.info("CameraImageFastReader", "getUV: nv12, width: %d, stride: %d", width, stride);

                uvCopyMode = stride == width ? 21 : 22;
            }
        } else {
            // I420
            uvLayout = 2;
            // 分别读取U和V
            int strideU = planeU.getRowStride();
            ByteBuffer byteBufferU = planeU.getBuffer();
            // Planar chroma rows are width/2 bytes, with height/2 rows per plane; U goes in before
            // V.
            if (strideU == width / 2) {
                buffer.put(byteBufferU);
            } else if (width / 2 < strideU) {
                copyRows(byteBufferU, width / 2, strideU, height / 2);
            }

            int strideV = planeV.getRowStride();
            ByteBuffer byteBufferV = planeV.getBuffer();
            if (strideV == width / 2) {
                buffer.put(byteBufferV);
            } else if (width / 2 < strideV) {
                copyRows(byteBufferV, width / 2, strideV, height / 2);
            }

            if (uvCopyMode == 0) {
                Logger2.info("CameraImageFastReader", "getUV: i420, width: %d, uStride: %d, vStride: %d", width, strideU, strideV);
                uvCopyMode = (strideU == width / 2 && strideV == width / 2) ? 31 : 32;
            }
        }
    }

    /**
     * 考虑带stride的情况，需要分行获取buffer数组
     */
    private void copyRows(ByteBuffer buffer, int thisRowLen, int stride, int rows) {
        // Writes into the field buffer, not the parameter, which is the source plane. The source
        // needs position 0 and a limit equal to its capacity, or get throws
        // BufferUnderflowException.
        int totalLen = buffer.capacity();
        byte[] byteBuffer = new byte[totalLen];
        buffer.get(byteBuffer);
        int offset = 0;
        for (int i = 0; i < rows; i++) {
            // The last row can be shorter than the stride. With width 4, stride 8, 2 rows and
            // capacity 12, it puts 4 bytes from offset 0 and 4 from offset 8; with capacity 10 the
            // second put is 2 bytes.
            this.buffer.put(byteBuffer, offset, totalLen - offset >= thisRowLen ? thisRowLen : totalLen - offset);
            offset += stride;
        }
    }
}
