package com.bumptech.glide.monitor;

import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ImageLoadRecord;
import com.bumptech.glide.request.target.Target;

import java.util.Map;

/**
 * 监控信息上报接口
 */
public interface GlideMonitor {
    /**
     * load start callback
     * @param loadRecord load record
     */
    void onLoadStart(ImageLoadRecord loadRecord);

    /**
     * loaded size callback
     * @param loadRecord load record
     * @param width loaded width
     * @param height loaded height
     */
    void onLoadSize(ImageLoadRecord loadRecord, int width, int height);

    /**
     * load success callback
     * @param target target
     * @param isCloseLoading is close loading animation
     * @param loadRecord load record
     */
    void onResourceReady(Target target, boolean isCloseLoading, ImageLoadRecord loadRecord);

    /**
     * load failure callback
     * @param e exception
     * @param loadRecord load record
     */
    void onLoadException(Exception e, ImageLoadRecord loadRecord);

    /**
     * When an exception occurs during target display
     * @param e exception
     * @param target target
     * @param loadRecord load record
     */
    void onTargetException(Exception e, Target target, ImageLoadRecord loadRecord);
    /**
     * load end callback
     * @param loadRecord load record
     */
    void onLoadEnd(ImageLoadRecord loadRecord);

    /**
     * load end callback with target source size
     * @param loadRecord load record
     */
    void onLoadEndSize(ImageLoadRecord loadRecord, int targetSourceWidth, int targetSourceHeight);

    /**
     * load cancel callback
     * @param loadRecord load record
     */
    void onLoadCancel(ImageLoadRecord loadRecord);

    /**
     * glide exception callback
     * @param glideExceptionJson glide exception info
     * @param loadId load id
     */
    void onGlideException(Map<String, String> glideExceptionJson, String loadId);

    /**
     * video info callback
     * @param videoInfo video format info
     */
    void onDecodeVideo(Map<String, String> videoInfo);

    /**
     * frame interval statistics callback
     * @param frameStats frameStats object
     */
    void onFrameStats(FrameStats frameStats);

    /**
     * decode error info callback
     * @param loadId load id
     * @param info error info
     */
    void onDecodeFailure(long loadId, String info);

    /**
     * MonitorHub.notifyBitmapReady fills width and height with its sampleSize and inSampled
     * arguments.
     */
    void onBitmapReady(Bitmap bitmap, int width, int height);

    /**
     * Also receives class-cast reports from ResourceReadyReporter, keyed "classCastE" and "stack".
     */
    void onLoadInfo(Map<String, String> loadInfo);

    /**
     * extraStr is passed through from MonitorHub unchanged.
     */
    void onLoadInfoWithKey(Map<String, String> loadInfo, String extraStr);

    void onFinishInfo(Map<String, String> finishInfo);

    /**
     * Also receives ResourceReadyReporter.reportOtherException reports, keyed "otherE" and "from".
     */
    void onRequestInfo(Map<String, String> requestInfo);

    void onExtraInfo(Map<String, String> extraInfo);

}
