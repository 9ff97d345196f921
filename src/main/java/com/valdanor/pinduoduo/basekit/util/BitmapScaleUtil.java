package com.valdanor.pinduoduo.basekit.util;

import android.graphics.Bitmap;

public class BitmapScaleUtil {
    /**
     * Scales down so that the longer side is at most limit pixels, keeping the aspect ratio. A
     * bitmap within the limit (or a null one) is returned as it is.
     */
    public static Bitmap scale(Bitmap bitmap, int limit) {
        if (bitmap == null || limit <= 0) {
            return bitmap;
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= limit) {
            return bitmap;
        }
        float ratio = (float) limit / longSide;
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
