/*
 * Carries recording settings for video and audio encoding: frame rate, bit rates, codec and muxer
 * choices, software encoder tuning, output size, rotation, speed and pass-through strings. The
 * nested Builder starts from fixed defaults and copies its values into a new VideoConfig on build.
 * After that, only the channel settings, sample rate, bitrate mode and psnr flag have setters.
 * Audio speed falls back to the video speed whenever it is not positive.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class VideoConfig {

    private int mVideoFrameRate;

    private float mBPP;

    private int mIFrameInterval;

    private int mVideoBitRate;

    private int mAudioSampleRate;

    private int mAudioBitRate;

    private int mAudioChannel;

    private int mChannelCount;

    private boolean mUseHighMediacodecProfile;

    private int codecType;

    private int muxerType;

    private int swVideoEncLevel;
    private int swVideoCRF;
    private int swVideoMaxBitRate;

    /**
     * The Builder does not set this; it stays false unless setUseBitrateModeCbr is called after
     * build.
     */
    private boolean useBitrateModeCbr = false;

    /**
     * The initializers here and on videoDuration and openPsnr are replaced in the constructor by
     * the Builder's values, which default the same way.
     */
    private boolean isFirstStart = true;

    /**
     * Holds the same Size object given to the Builder; only the reference is copied.
     */
    private Size videoSize;

    private int videoRotation;

    private float speed;

    // 音频调速默认跟视频速率一致
    private float audioSpeed;

    private long videoDuration = 0;
    private boolean openPsnr = false;

    /**
     * remoteConfig and metaData are strings passed through unchanged; both are null unless the
     * Builder sets them.
     */
    private String remoteConfig;

    private String metaData;

    public String getMetaData() {
        return this.metaData;
    }

    public int getVideoRotation() {
        return videoRotation;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public float getSpeed() {
        return this.speed;
    }

    /**
     * Copies the Builder's current values, so later Builder changes do not affect this instance,
     * apart from the shared Size object.
     */
    private VideoConfig(Builder builder) {
        mVideoFrameRate = builder.mVideoFrameRate;
        mBPP = builder.mBPP;
        mIFrameInterval = builder.mIFrameInterval;
        mVideoBitRate = builder.mVideoBitRate;
        mAudioSampleRate = builder.mAudioSampleRate;
        mAudioBitRate = builder.mAudioBitRate;
        mAudioChannel = builder.mAudioChannel;
        mChannelCount = builder.mChannelCount;
        mUseHighMediacodecProfile = builder.mUseHighMediacodecProfile;
        swVideoCRF = builder.swVideoCRF;
        swVideoEncLevel = builder.swVideoEncLevel;
        swVideoMaxBitRate = builder.swVideoMaxBitRate;
        codecType = builder.codecType;
        muxerType = builder.muxerType;
        videoSize = builder.videoSize;
        videoRotation = builder.videoRotation;
        speed = builder.speed;
        audioSpeed = builder.audioSpeed;
        isFirstStart = builder.isFirstStart;
        metaData = builder.metaData;
        videoDuration = builder.videoDuration;
        openPsnr = builder.openPsnr;
        remoteConfig = builder.remoteConfig;
    }

    public float getAudioSpeed() {
        // A non-positive audio speed means unset: with the Builder defaults (speed 1.0, audioSpeed
        // 0.0) this returns 1.0, and after speed(2) then audioSpeed(0.5) it returns 0.5.
        return audioSpeed <= 0 ? speed : audioSpeed;
    }

    /**
     * Same as new Builder(); each call starts from the defaults.
     */
    public static Builder builder() {
        return new Builder();
    }

    public boolean useBitrateModeCbr() {
        return useBitrateModeCbr;
    }

    public void setUseBitrateModeCbr(boolean useCbr) {
        useBitrateModeCbr = useCbr;
    }

    public int getCodecType() {
        return this.codecType;
    }

    public int getMuxerType() {
        return this.muxerType;
    }

    public int getSwVideoEncLevel() {
        return swVideoEncLevel;
    }

    public int getSwVideoCRF() {
        return swVideoCRF;
    }

    public int getSwVideoMaxBitRate() {
        return swVideoMaxBitRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * These channel and sample rate setters change the config after build, so any code holding
     * this instance sees the new values.
     */
    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }

    public void setAudioChannel(int channel) {
        mAudioChannel = channel;
    }

    public int getAudioChannel() {
        return mAudioChannel;
    }

    public int getAudioBitRate() {
        return mAudioBitRate;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public void setAudioSampleRate(int sampleRate) {
        mAudioSampleRate = sampleRate;
    }

    public int getVideoBitRate() {
        return mVideoBitRate;
    }

    public int getIFrameInterval() {
        return mIFrameInterval;
    }

    public float getBPP() {
        return mBPP;
    }

    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public boolean getUseHighMediacodecProfile() {
        return mUseHighMediacodecProfile;
    }

    public boolean getFirstStart() {
        return isFirstStart;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    /**
     * Lets the psnr flag be switched after build, overriding the Builder's openPsnr.
     */
    public void setOpenPsnr(boolean value) {
        openPsnr = value;
    }

    public boolean getOpenPsnr() {
        return openPsnr;
    }

    public String getRemoteConfig() {
        return remoteConfig;
    }

    public static final class Builder {
        /**
         * The defaults below apply to any value not set before build().
         */
        private int mVideoFrameRate = 30;

        // BPP：每一个像素点包含的变量数量（即比特数）
        private float mBPP = 0.10f;

        // I帧间隔
        private int mIFrameInterval = 1;

        // 采样率 44.1khz
        private int mAudioSampleRate = 44100;

        // 比特率 64k
        private int mAudioBitRate = 64000;

        // 音频通道数，单声道
        private int mAudioChannel = 16;

        // 单，双声道
        private int mChannelCount = 1;

        private boolean mUseHighMediacodecProfile = false;

        private int codecType = 0;

        private int muxerType = 0;

        /**
         * The software encoder defaults (level 3, CRF 22, max bit rate 4000) are returned
         * unchanged by the matching getters.
         */
        private int swVideoEncLevel = 3;

        private int swVideoCRF = 22;

        private int swVideoMaxBitRate = 4000;

        /**
         * Has no initializer, so the video bit rate is 0 unless videoBitRate is called.
         */
        private int mVideoBitRate;

        /**
         * A new default Size is created for each Builder, so configs from different Builders share
         * a Size only if the caller passes the same one.
         */
        private Size videoSize = new Size(1280, 720);

        private int videoRotation = 90;

        private boolean mEnableDeviceMonitor = true;

        private float speed = 1.0f;
        /**
         * 0.0 marks audio speed as unset, so getAudioSpeed falls back to speed.
         */
        private float audioSpeed = 0.0f;

        private boolean isFirstStart = true;

        private long videoDuration = 0;
        private boolean openPsnr = false;

        private String remoteConfig = null;

        private String metaData = null;

        public Builder() {
        }

        public Builder videoFrameRate(int frameRate) {
            mVideoFrameRate = frameRate;
            return this;
        }

        public Builder bpp(float bpp) {
            mBPP = bpp;
            return this;
        }

        public Builder iFrameInterval(int iFrameInterval) {
            mIFrameInterval = iFrameInterval;
            return this;
        }

        public Builder videoBitRate(int videoBitRate) {
            mVideoBitRate = videoBitRate;
            return this;
        }

        public Builder audioSampleRate(int audioSampleRate) {
            mAudioSampleRate = audioSampleRate;
            return this;
        }

        public Builder audioBitRate(int audioBitRate) {
            mAudioBitRate = audioBitRate;
            return this;
        }

        public Builder audioChannel(int audioChannel) {
            mAudioChannel = audioChannel;
            return this;
        }

        public Builder channelCount(int channelCount) {
            mChannelCount = channelCount;
            return this;
        }

        public Builder useHighMediacodecProfile(boolean useHighMediacodecProfile) {
            mUseHighMediacodecProfile = useHighMediacodecProfile;
            return this;
        }

        public Builder swVideoEncLevel(int level) {
            this.swVideoEncLevel = level;
            return this;
        }

        public Builder swVideoCRF(int crf) {
            this.swVideoCRF = crf;
            return this;
        }

        public Builder swVideoMaxBitRate(int max) {
            this.swVideoMaxBitRate = max;
            return this;
        }

        public Builder codecType(int type) {
            this.codecType = type;
            return this;
        }

        public Builder muxerType(int type) {
            this.muxerType = type;
            return this;
        }

        public Builder videoSize(Size size) {
            this.videoSize = size;
            return this;
        }

        public Builder videoRotation(int rotation) {
            this.videoRotation = rotation;
            return this;
        }

        public Builder enableDeviceMonitor(boolean enable) {
            this.mEnableDeviceMonitor = enable;
            return this;
        }

        /**
         * Sets both speeds, so call order matters: speed(2).audioSpeed(1) keeps audio at 1, while
         * audioSpeed(1).speed(2) makes both 2.
         */
        public Builder speed(float value) {
            this.speed = value;
            this.audioSpeed = value;
            return this;
        }

        /**
         * Passing 0 or less makes the built config follow the video speed instead.
         */
        public Builder audioSpeed(float value) {
            this.audioSpeed = value;
            return this;
        }


        public Builder setFirstStart(boolean isFirstStart) {
            this.isFirstStart = isFirstStart;
            return this;
        }

        public Builder videoDuration(long duration) {
            this.videoDuration = duration;
            return this;
        }

        public Builder openPsnr(boolean value) {
            this.openPsnr = value;
            return this;
        }

        public Builder remoteConfig(String remoteConfig) {
            this.remoteConfig = remoteConfig;
            return this;
        }

        public Builder setMetadata(String metaData) {
            this.metaData = metaData;
            return this;
        }
        /**
         * Each call creates a new config from the current values, so one Builder can produce
         * several configs, changed between calls.
         */
        public VideoConfig build() {
            return new VideoConfig(this);
        }
    }
}
