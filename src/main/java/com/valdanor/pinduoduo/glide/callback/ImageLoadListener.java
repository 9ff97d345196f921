/*
 * Callback a provider returns from getImageListener; it receives loaded bitmaps with thread-pool
 * figures, and it also receives monitoring reports.
 */
package com.valdanor.pinduoduo.glide.callback;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.glide.monitor.ImageMonitorParams;

public interface ImageLoadListener {

    void onImageLoaded(Bitmap bitmap, int currentThreadPoolSize, int activeCount);


    /**
     * 监控回调
     * @param params 监控参数
     */
    void onMonitorReport(ImageMonitorParams params);


}
