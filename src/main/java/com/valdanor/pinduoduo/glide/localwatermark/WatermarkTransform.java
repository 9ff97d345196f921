/*
 * Glide bitmap transformation that paints a parsed watermark onto each decoded bitmap through
 * WatermarkManager, and reports each success or failure back to the manager's fail counter.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.valdanor.core.log.Logger2;

public class WatermarkTransform extends BitmapTransformation {
    WatermarkInfo watermarkInfo;

    public WatermarkTransform(Context context, WatermarkInfo watermarkInfo) {
        super(context);
        this.watermarkInfo = watermarkInfo;
    }

    @Override
    public String getId() {
        // The full original image URL serves as the transformation id, so transformed results are
        // cached per watermarked URL.
        return watermarkInfo.url;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = toTransform;
        if (toTransform != null && watermarkInfo != null) {
            try {
                result = WatermarkManager.getInstance().drawWatermark(toTransform, watermarkInfo);
                WatermarkManager.getInstance().resetFailCount();
            } catch (Exception e) {
                Logger2.error("Image.WatermarkTransform", "tryDrawWatermark throw:%s, watermarkInfo:%s", e, watermarkInfo);
                if (watermarkInfo.record != null) {
                    watermarkInfo.record.loadException = e;
                }
                WatermarkManager.getInstance().incrementFailCount();
            }
        }
        return result;
    }
}
