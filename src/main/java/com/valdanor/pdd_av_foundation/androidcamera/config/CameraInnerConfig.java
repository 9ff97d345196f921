/*
 * Holds camera tuning values that Gson fills from JSON, matching each field to its @SerializedName
 * key. The class has only the implicit no-argument constructor, so Gson runs the field
 * initializers, and any key missing from the JSON keeps the default shown. Callers read values
 * through getters that return the fields directly. A few flags also have setters, so code can
 * change them after loading. No getter validates anything, so negative or out-of-order numbers
 * from the JSON are passed through unchanged.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;

import java.util.Arrays;
import java.util.List;

public class CameraInnerConfig {
    /**
     * Default 2, and one of the few fields with a setter, so a value read later may differ from
     * the loaded one.
     */
    @SerializedName("camera_api_type")
    private int cameraApiType = 2;
    @SerializedName("is_support_zoom")
    private boolean isSupportZoom = true;
    @SerializedName("is_support_focus")
    private boolean isSupportFocus = true;
    @SerializedName("is_support_exposure_compensation")
    private boolean isSupportExposureCompensation = true;
    @SerializedName("time_after_tap_focus")
    private int timeAfterTapFocus = 3000;
    /**
     * Unlike the neighbouring support flags it has no setter, so only the default or the JSON
     * decides it.
     */
    @SerializedName("is_support_preview_fixed_fps")
    private boolean isSupportPreviewFixedFps = true;
    @SerializedName("is_open_auto_focus_face_priority")
    private boolean isOpenAutoFocusFacePriority = false;
    @SerializedName("is_capture_mode_assigned_by_dev")
    private boolean isCaptureModeAssignedByDev = false;
    /**
     * Default 0, returned as a bare integer; nothing here compares it with the running SDK level,
     * so callers must do that themselves.
     */
    @SerializedName("camera_api_fallback_sdk_version")
    private int cameraApiFallbackSdkVersion = 0;

    /**
     * Read through closeNeedWait and closeNeedWaitOsVersion, which drop the get prefix used
     * elsewhere; the flag and the version are separate keys, and nothing here ties one to the
     * other.
     */
    @SerializedName("close_need_wait")
    private boolean close_need_wait = true;
    @SerializedName("close_need_wait_os_version")
    private int close_need_wait_os_version = 0;

    @SerializedName("render_cost_exception_thresh")
    private int render_cost_exception_thresh = 3000;
    /**
     * The four capture thresholds default to 40, 70, 100 and 200, rising from la to ld. Each is
     * loaded on its own, so a config could break that order and no getter would notice.
     */
    @SerializedName("capture_la_thresh")
    private int capture_la_thresh = 40;
    @SerializedName("capture_lb_thresh")
    private int capture_lb_thresh = 70;
    @SerializedName("capture_lc_thresh")
    private int capture_lc_thresh = 100;
    @SerializedName("capture_ld_thresh")
    private int capture_ld_thresh = 200;

    /**
     * Same pattern as the capture thresholds, with defaults 15, 30, 70 and 150; the order is
     * likewise unchecked.
     */
    @SerializedName("render_detect_la_thresh")
    private int render_detect_la_thresh = 15;
    @SerializedName("render_detect_lb_thresh")
    private int render_detect_lb_thresh = 30;
    @SerializedName("render_detect_lc_thresh")
    private int render_detect_lc_thresh = 70;
    @SerializedName("render_detect_ld_thresh")
    private int render_detect_ld_thresh = 150;

    @SerializedName("record_bitrate_mode_cbr")
    private boolean record_bitrate_mode_cbr = false;

    @SerializedName("pic_max_detect_number")
    private int pic_max_detect_number = 5;
    @SerializedName("pic_detect_interval")
    private int pic_detect_interval = 1;
    @SerializedName("pic_min_pass_number")
    private int pic_min_pass_number = 60;

    @SerializedName("multi_camera_check_interval")
    private int multi_camera_check_interval = 3000;
    @SerializedName("no_capture_interval_thresh")
    private int no_capture_interval_thresh = 200;
    @SerializedName("no_capture_opened_dur_thresh")
    private int no_capture_opened_dur_thresh = 2000;

    @SerializedName("wait_close_camera_timeout")
    private int wait_close_camera_timeout = 3000;
    @SerializedName("wait_gl_destroy_timeout")
    private int wait_gl_destroy_timeout = 100;

    /**
     * The defaults come from Arrays.asList, which makes a fixed-size list. The getter hands out
     * this same instance, so add or remove on a default list throws UnsupportedOperationException,
     * and set changes it for every reader. A list loaded by Gson replaces the default instance.
     */
    @SerializedName("preload_business_list")
    private List<String> preload_business_list = Arrays.asList("comment");
    @SerializedName("bytebuffer_pool_business_list")
    private List<String> bytebuffer_pool_business_list = Arrays.asList("comment", "pdd_capture", "pdd_live_publish", "app_chat", "merchant", "magic_video", "pdd_mix_capture");

    @SerializedName("light_sensor_business_list")
    private List<String> light_sensor_business_list = Arrays.asList("app_chat", "comment");

    /**
     * Float thresholds default to 0.95, 0.7 and 3.5; Gson reads them from JSON numbers, so an
     * integer such as 1 in the JSON becomes 1.0f.
     */
    @SerializedName("face_follow_thresh")
    private float face_follow_thresh = 0.95f;
    @SerializedName("face_move_thresh")
    private float face_move_thresh = 0.7f;
    @SerializedName("face_blur_level_thresh")
    private float face_blur_level_thresh = 3.5f;
    @SerializedName("focus_interval_thresh")
    private int focus_interval_thresh = 5000;
    @SerializedName("face_blur_follow_count_thresh")
    private int face_blur_follow_count_thresh = 5;
    @SerializedName("face_bright_abnormal_count_thresh")
    private int face_bright_abnormal_count_thresh = 8;
    /**
     * The default range runs from -50 to 50, and each bound is its own key. A config that sets
     * only one side leaves the other at its default, even if that makes the range empty or
     * lopsided.
     */
    @SerializedName("face_bright_negative_thresh")
    private int face_bright_negative_thresh = -50;
    @SerializedName("face_bright_positive_thresh")
    private int face_bright_positive_thresh = 50;
    @SerializedName("face_attr_skip_frame")
    private int face_attr_skip_frame = 5;

    public int getCameraApiFallbackSdkVersion() {
        return cameraApiFallbackSdkVersion;
    }

    public int getRenderCostExceptionThresh() {
        return render_cost_exception_thresh;
    }

    public int getCaptureLaThresh() {
        return capture_la_thresh;
    }

    public int getCaptureLbThresh() {
        return capture_lb_thresh;
    }

    public int getCaptureLcThresh() {
        return capture_lc_thresh;
    }

    public int getCaptureLdThresh() {
        return capture_ld_thresh;
    }

    public int getRenderDetectLaThresh() {
        return render_detect_la_thresh;
    }

    public int getRenderDetectLbThresh() {
        return render_detect_lb_thresh;
    }

    public int getRenderDetectLcThresh() {
        return render_detect_lc_thresh;
    }

    public int getRenderDetectLdThresh() {
        return render_detect_ld_thresh;
    }

    public int getPicMaxDetectNumber() {
        return pic_max_detect_number;
    }

    public int getPicDetectInterval() {
        return pic_detect_interval;
    }

    public int getPicMinPassNumber() {
        return pic_min_pass_number;
    }

    public int getMultiCameraCheckInterval() {
        return multi_camera_check_interval;
    }

    public int getNoCaptureIntervalThresh() {
        return no_capture_interval_thresh;
    }

    public int getNoCaptureOpenedDurThresh() {
        return no_capture_opened_dur_thresh;
    }

    public int getWaitCloseCameraTimeout() {
        return wait_close_camera_timeout;
    }

    public int getWaitGlDestroyTimeout() {
        return wait_gl_destroy_timeout;
    }

    public float getFaceFollowThresh() {
        return face_follow_thresh;
    }

    public float getFaceMoveThresh() {
        return face_move_thresh;
    }

    public float getFaceBlurLevelThresh() {
        return face_blur_level_thresh;
    }

    public int getFocusIntervalThresh() {
        return focus_interval_thresh;
    }

    public int getFaceBlurFollowCountThresh() {
        return face_blur_follow_count_thresh;
    }

    public int getFaceBrightAbnormalCountThresh() {
        return face_bright_abnormal_count_thresh;
    }

    public int getFaceBrightNegativeThresh() {
        return face_bright_negative_thresh;
    }

    public int getFaceBrightPositiveThresh() {
        return face_bright_positive_thresh;
    }

    public int getFaceAttrSkipFrame() {
        return face_attr_skip_frame;
    }


    public List<String> getPreloadBusinessList() {
        return preload_business_list;
    }

    public List<String> getBytebufferPoolBusinessList() {
        return bytebuffer_pool_business_list;
    }

    public List<String> getLightSensorBusinessList() {
        return light_sensor_business_list;
    }

    /**
     * Logs on every call, so reading this in a frequently run path writes a log line each time.
     */
    public boolean isRecord_bitrate_mode_cbr() {
        Logger2.info("CameraInnerConfig", "isRecord_bitrate_mode_cbr:" + record_bitrate_mode_cbr);
        return record_bitrate_mode_cbr;
    }

    public boolean closeNeedWait() {
        return close_need_wait;
    }


    public int closeNeedWaitOsVersion() {
        return close_need_wait_os_version;
    }

    public int getCameraApiType() {
        return cameraApiType;
    }

    public void setCameraApiType(int cameraApiType) {
        this.cameraApiType = cameraApiType;
    }

    public boolean isSupportZoom() {
        return isSupportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        isSupportZoom = supportZoom;
    }

    public boolean isSupportFocus() {
        return isSupportFocus;
    }

    public void setSupportFocus(boolean supportFocus) {
        isSupportFocus = supportFocus;
    }

    public boolean isSupportExposureCompensation() {
        return isSupportExposureCompensation;
    }

    public void setSupportExposureCompensation(boolean supportExposureCompensation) {
        isSupportExposureCompensation = supportExposureCompensation;
    }

    public int getTimeAfterTapFocus() {
        return timeAfterTapFocus;
    }

    public void setTimeAfterTapFocus(int timeAfterTapFocus) {
        this.timeAfterTapFocus = timeAfterTapFocus;
    }

    public boolean isSupportPreviewFixedFps() {
        return isSupportPreviewFixedFps;
    }

    public boolean isOpenAutoFocusFacePriority() {
        return isOpenAutoFocusFacePriority;
    }

    public void setOpenAutoFocusFacePriority(boolean openAutoFocusFacePriority) {
        isOpenAutoFocusFacePriority = openAutoFocusFacePriority;
    }

    /**
     * Uses a get prefix, unlike the other boolean accessors, and has no matching setter.
     */
    public boolean getIsCaptureModeAssignedByDev() {
        return isCaptureModeAssignedByDev;
    }

}
