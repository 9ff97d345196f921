package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

/**
 * What a decode found out about an image (source size, decoded size, format), copied into the
 * load record by ImageUtils.copyMetaToRequest.
 */
public class FrameTransformation {
    public final long loadId;
    public final String url;
    public int targetWidth;
    public int targetHeight;
    public int decodeWidth;
    public int decodeHeight;
    public int originWidth;
    public int originHeight;
    public String imageFormat;
    public int frameCount;
    public Bitmap.Config bitmapConfig;
    public int sourceSize;

    public FrameTransformation(long loadId, int targetWidth, int targetHeight, String url) {
        this.loadId = loadId;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.url = url;
    }
}
