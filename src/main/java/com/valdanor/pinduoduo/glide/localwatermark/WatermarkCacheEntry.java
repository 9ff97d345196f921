package com.valdanor.pinduoduo.glide.localwatermark;

import android.graphics.Bitmap;

/**
 * A watermark bitmap scaled to one size, kept in memory by WatermarkManager.
 */
class WatermarkCacheEntry {
    String key;
    int width;
    int height;
    Bitmap bitmap;
}
