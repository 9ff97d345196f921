/*
 * Turns face and sliding-window blur and brightness statistics into float metric maps for four
 * report scenes. getFaceStats reports running totals plus blur, dark and bright rates per face.
 * getStreamStats reports the current window's min, max, average and counts, logs them, and starts
 * a new window through resetStreamStats. For any other sceneTag both return an empty map and the
 * window is not reset.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class FaceStats {

    private String sceneTag;
    private float streamMinBlur; // 滑窗中模糊度最小值
    private float streamMaxBlur; // 滑窗中模糊度最大值
    private long streamBlurCount; // 滑窗中模糊帧数量
    private float streamBlurSum; // 滑窗中模糊度累计值
    private float streamMaxBright; // 滑窗中亮度最大值
    private float streamMinBright; // 滑窗中亮度最小值
    private long streamDarkCount; // 滑窗中暗的帧数量
    private long streamBrightCount; // 滑窗中亮的帧数量
    private float streamBrightSum; // 滑窗中亮度累计值
    private long streamFrameCount; // 滑窗中的帧数量
    private long totalFaceCount; // 总的人脸数量
    private long totalBlurCount; // 总的模糊帧数量
    private long totalBrightCount; // 总的亮帧数量
    private long totalDarkCount; // 总的暗帧数量
    private long totalFocusCount; // 总的对焦数量
    private static float sharpRatioHigh = 0.95f;
	private static float sharpRatioLow = 0.7f;
	private static float motionRatioLimit = 3.5f;
	private static float focusWindowMs = 5000;
	private static float frameGapLimit = 5f;
	private static int faceSampleStep = 8;
	private static float brightLow = -50f;
	private static float brightHigh = 50f;
	private static float darkRatioLimit = 5.0f;

    private boolean isReportScene() {
        return SafeCollections.equal("pdd_capture", sceneTag)
                || SafeCollections.equal("magic_video", sceneTag)
                || SafeCollections.equal("pdd_live_publish", sceneTag)
                || SafeCollections.equal("merchant", sceneTag);
    }

    public Map<String, Float> getFaceStats() {
        Map<String, Float> map = new HashMap<>();
        if (!isReportScene()) {
            return map;
        }
        SafeCollections.put(map, "total_face_count", Float.valueOf(totalFaceCount));
        SafeCollections.put(map, "total_blur_count", Float.valueOf(totalBlurCount));
        SafeCollections.put(map, "total_drak_count", Float.valueOf(totalDarkCount));
        SafeCollections.put(map, "total_bright_count", Float.valueOf(totalBrightCount));
        // Rates divide by the face count and fall back to 0 when no face was counted; 3 blurred
        // faces out of 12 gives 0.25.
        SafeCollections.put(map, "face_blur_rate", Float.valueOf(totalFaceCount > 0 ? totalBlurCount * 1f / totalFaceCount : 0f));
        SafeCollections.put(map, "face_dark_rate", Float.valueOf(totalFaceCount > 0 ? totalDarkCount * 1f / totalFaceCount : 0f));
        SafeCollections.put(map, "face_bright_rate", Float.valueOf(totalFaceCount > 0 ? totalBrightCount * 1f / totalFaceCount : 0f));
        SafeCollections.put(map, "total_focus_count", Float.valueOf(totalFocusCount));
        return map;
    }

    public Map<String, Float> getStreamStats() {
        Map<String, Float> map = new HashMap<>();
        if (!isReportScene()) {
            return map;
        }
        // Window values appear only when at least one frame was counted, so the averages never
        // divide by zero; the window is still reset afterwards.
        if (streamFrameCount > 0) {
            SafeCollections.put(map, "stream_min_blur_val", Float.valueOf(streamMinBlur));
            SafeCollections.put(map, "stream_max_blur_val", Float.valueOf(streamMaxBlur));
            SafeCollections.put(map, "stream_avg_blur_val", Float.valueOf(streamBlurSum / streamFrameCount));
            SafeCollections.put(map, "stream_blur_count", Float.valueOf(streamBlurCount));

            SafeCollections.put(map, "stream_min_bright_val", Float.valueOf(streamMinBright));
            SafeCollections.put(map, "stream_max_bright_val", Float.valueOf(streamMaxBright));
            SafeCollections.put(map, "stream_avg_bright_val", Float.valueOf(streamBrightSum / streamFrameCount));
            SafeCollections.put(map, "stream_dark_count", Float.valueOf(streamDarkCount));
            SafeCollections.put(map, "stream_bright_count", Float.valueOf(streamBrightCount));

            String blurLog = "\n[reportStreamEvents 90469][blur] min: " + streamMinBlur +
                    " max:" + streamMaxBlur +
                    " avg:" + streamBlurSum / streamFrameCount +
                    " count:" + streamBlurCount;
            String brightLog = "\n[reportStreamEvents 90469][bright] min: " + streamMinBright +
                    " max:" + streamMaxBright +
                    " avg:" + streamBrightSum / streamFrameCount +
                    " dark: " + streamDarkCount +
                    " bright:" + streamBrightCount;
            Logger2.info("FaceStats", blurLog + brightLog);
        }
        resetStreamStats();
        return map;
    }

    /**
     * Minimums start high and maximums low (blur 100 and 0, brightness 127 and -128), so a first
     * frame inside those bounds replaces both.
     */
    private void resetStreamStats() {
        streamMinBlur = 100f;
        streamMaxBlur = 0f;
        streamBlurCount = 0;
        streamBlurSum = 0f;
        streamMaxBright = -128f;
        streamMinBright = 127f;
        streamDarkCount = 0;
        streamBrightCount = 0;
        streamBrightSum = 0f;
        streamFrameCount = 0;
    }
}
