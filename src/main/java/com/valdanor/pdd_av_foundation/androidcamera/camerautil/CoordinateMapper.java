/*
 * Maps a rectangle from a source image into a destination frame, with optional 90 or 270 degree
 * rotation, and then rescales it into a texture rectangle. mapRectWithRotation chains the two
 * stages. The first stage is mapPreviewRect, which maps two corners through mapPoint. The second
 * is mapRectToRect, which uses an Android Matrix to fit the dst bounds onto texRect. mapPoint
 * scales the source to fit dst along one axis and centres it along the other.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camerautil;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class CoordinateMapper {
    /**
     * Returns a new Rect; input and texRect are only read.
     */
    public static Rect mapRectWithRotation(Rect input, Size src, Size dst, Rect texRect, int rotation) {
        Rect output = mapPreviewRect(input, src, dst, rotation);

        Rect rect = new Rect(0, 0, dst.getWidth(), dst.getHeight());
        // FILL stretches the whole dst bounds onto texRect separately on each axis, so with dst
        // 1080x1920 and texRect 540x960 every coordinate is halved.
        Rect retRect = mapRectToRect(output, rect, texRect, Matrix.ScaleToFit.FILL);

        return retRect;
    }

    // rect上的点从src映射到dst。
    public static Rect mapPreviewRect(Rect input, Size src, Size dst, int rotation) {
        int[] out1 = mapPoint(input.left, input.top, src, dst, rotation);
        int[] out2 = mapPoint(input.right, input.bottom, src, dst, rotation);
        // Min and max reorder the mapped corners because rotation can swap which of them ends up
        // top-left.
        int left = Math.min(out1[0], out2[0]);
        int right = Math.max(out1[0], out2[0]);
        int top = Math.min(out1[1], out2[1]);
        int bottom = Math.max(out1[1], out2[1]);

        return new Rect(left, top, right, bottom);
    }

    // 假设没有经过镜像
    public static int[] mapPoint(double x, double y, Size src, Size dst, int rotation) {
        int[] res = new int[2];

        double scale;
        double offsetX = 0, offsetY = 0;
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();
        // For 90 and 270 the dst sides are swapped so scale and offset are computed in the
        // unrotated frame; any other rotation value keeps them and skips the rotation step below.
        if (rotation == 90 || rotation == 270) {
            dstWidth = dst.getHeight();
            dstHeight = dst.getWidth();
        }
        // Example with rotation 0, src 1920x1080 and dst 1080x1080: 1920*1080 > 1080*1080, so
        // scale = 1920/1080 ≈ 1.778, and offsetY = (1080 - 1080/1.778)/2 ≈ 236.25.
        if (src.getWidth() * dstHeight > src.getHeight() * dstWidth) {
            // crop top and bottom
            scale = src.getWidth() * 1.0d / dstWidth;
            offsetY = (double) dstHeight - (double) src.getHeight() / scale;
            offsetY = offsetY / 2;
        } else {
            // crop left and right
            scale = src.getHeight() * 1.0d / dstHeight;
            offsetX = (double) dstWidth - (double) src.getWidth() / scale;
            offsetX = offsetX / 2;

        }

        // Converts to dst pixels and adds the centring margin; in the example above, the point
        // (960,540) becomes (540, 303.75 + 236.25) = (540,540).
        x = x / scale + offsetX;
        y = y / scale + offsetY;

        // Rotation uses the real dst size: 90 maps (x,y) to (y, dstHeight - x), and 270 maps it to
        // (dstWidth - y, x).
        if (rotation == 90) {
            double val = x;
            x = y;
            y = (double)dst.getHeight() - val;
        } else if (rotation == 270) {
            double val = x;
            x = (double)dst.getWidth() - y;
            y = val;
        }

        // The cast truncates toward zero, so 303.9 becomes 303.
        res[0] = (int) x;
        res[1] = (int) y;
        return res;
    }

    public static Rect mapRectToRect(Rect input, Rect src, Rect dst, Matrix.ScaleToFit mode) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(toRectF(src), toRectF(dst), mode);

        RectF result = new RectF();
        matrix.mapRect(result, toRectF(input));
        return toRect(result);
    }

    private static RectF toRectF(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Rounds to the nearest integer, unlike the truncation in mapPoint.
     */
    private static Rect toRect(RectF rect) {
        Rect output = new Rect();
        output.left = Math.round(rect.left);
        output.top = Math.round(rect.top);
        output.right = Math.round(rect.right);
        output.bottom = Math.round(rect.bottom);
        return output;
    }
}
