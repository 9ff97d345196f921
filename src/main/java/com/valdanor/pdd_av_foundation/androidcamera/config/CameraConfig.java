/*
 * Holds one camera session's settings, made by chaining Builder setters and calling build(), which
 * hands the builder to the private constructor to copy field by field. After building, only the
 * activity, frame rate and camera id can be changed, through their setters, so one instance can be
 * adjusted between uses.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.app.Activity;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class CameraConfig {

    private int cameraId;
    private boolean mirror;
    private boolean enableDetect;
    private boolean enableFlip = false;
    private boolean enableSound = false;
    private int rotation;
    private int frameRate;
    private Size previewSize;
    private Size pictureSize;
    /**
     * Holds a FlashMode constant; the builder's default of 0 is FLASH_MODE_OFF.
     */
    private int flashMode;
    private boolean enableAutoFocus;
    private boolean enableHdr;
    private Activity activity = null;
    private String tag;
    private boolean enableBlur = false;
    /** 1 or 2 forces that camera API; 0 lets the camera choose. */
    private int forceCameraApi = 0;
    /** 0: frames in direct (or pooled) ByteBuffers; otherwise in copied byte arrays. */
    private int captureDataType = 0;
    /** 0 lets the camera choose: 30 fps, 15 for live. */
    private int previewFps = 0;
    private boolean cropEnabled = false;
    private boolean recordingHint = false;

    /**
     * Each call returns a new builder holding the defaults listed in Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies builder fields one at a time, so a field added to both classes must also be copied
     * here or it keeps its initial value.
     */
    private CameraConfig(Builder builder) {
        this.cameraId = builder.cameraId;
        this.mirror = builder.mirror;
        this.enableDetect = builder.enableDetect;
        this.rotation = builder.rotation;
        this.frameRate = builder.frameRate;
        this.previewSize = builder.previewSize;
        this.pictureSize = builder.pictureSize;
        this.flashMode = builder.flashMode;
        this.enableAutoFocus = builder.enableAutoFocus;
        this.enableHdr = builder.enableHdr;
        this.enableFlip = builder.enableFlip;
        this.enableSound = builder.enableSound;
        this.activity = builder.activity;
        this.tag = builder.tag;
        // Clearing the builder's reference means a kept builder no longer holds the Activity; a
        // second build() from the same builder gives a config whose getActivity() returns null
        // until setActivity is called.
        builder.activity = null;
        this.enableBlur = builder.enableBlur;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Lets an Activity be attached after build(), or released by passing null.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isEnableDetect() {
        return enableDetect;
    }

    public boolean isAutoFocus() {
        return enableAutoFocus;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public boolean isEnableFlip() {
        return enableFlip;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnableBlur() {
        return enableBlur;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCaptureDataType() {
        return captureDataType;
    }

    public int getPreviewFps() {
        return previewFps;
    }

    /** Whether image readers fit pictures to the screen: the same choice as cropping frames. */
    public boolean getImageReaderOption() {
        return cropEnabled;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public boolean isHdrEnabled() {
        return enableHdr;
    }

    public boolean isRecordingHint() {
        return recordingHint;
    }

    public int getForceCameraApi() {
        return forceCameraApi;
    }

    /**
     * Only camera id, rotation, frame rate and flash mode have setters; mirror, detect, HDR, flip,
     * sound, tag, blur and activity pass their defaults into every config.
     */
    public static final class Builder {

        private int cameraId = 0;
        private boolean mirror = false;
        private boolean enableDetect = false;
        private int rotation = 0;
        private int frameRate = 1;
        /**
         * Both default sizes have a 9:16 ratio (1080:1920 and 1440:2560).
         */
        private Size previewSize = new Size(1080, 1920);
        private Size pictureSize = new Size(1440, 2560);
        private int flashMode = 0;
        /**
         * Autofocus is the only boolean option that defaults to true.
         */
        private boolean enableAutoFocus = true;
        private boolean enableHdr = false;
        private boolean enableFlip = false;
        private boolean enableSound = false;
        private Activity activity = null;
        private String tag = null;
        private boolean enableBlur = false;

        public Builder setCameraId(int cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current state.
         */
        public CameraConfig build() {
            return new CameraConfig(this);
        }

    }
}
