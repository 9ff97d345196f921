/*
 * Contract for a recorder that starts a recording from a mode, a video config and an output path,
 * and reports its progress through Callback. It also hands out the audio frame callback that feeds
 * it. A Callback has to implement only onRecorded and onRecordError; its other hooks default to
 * no-ops.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioFrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfig;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;

import java.util.HashMap;

/**
 * IRecorder接口
 */
public interface IRecorder {

    /**
     * 开始录制
     *
     * @param recordMode 录制模式
     * @param outputPath 文件保存路径
     * @param callback   开始录制状态回调
     */
    void startRecord(RecordMode recordMode, VideoConfig videoConfig,
                     String outputPath, Callback callback);

    /**
     * 停止录制
     */
    void stopRecord();

    /**
     * 录制状态回调
     */
    interface Callback {

        /**
         * 录制已经开始
         */
        default void onStarted() {
        }

        /**
         * 录制完成
         */
        void onRecorded();

        /**
         * 录制出错
         */
        void onRecordError(int err);

        /**
         * 返回音视频采集的各项信息
         *
         * @param strInfo   字符型数据
         * @param floatInfo float数据
         * @param duration  录制时长
         */
        default void onReportFinishInfo(HashMap<String, String> strInfo, HashMap<String, Float> floatInfo, float duration) {

        }
    }

    /**
     * 设置镜像
     */
    void setAudienceMirror(boolean audienceMirror, boolean previewMirror);

    boolean isRecording();

    /**
     * 获取录制的AudioFrameCallback
     *
     * @return AudioFrameCallback
     */
    AudioFrameCallback getAudioFrameCallback();

    /**
     * The default drops the reporter, so nothing is reported unless an implementation overrides
     * this.
     */
    default void setCameraReporter(CameraReporter cameraReporter) {
    }

    void forceStopMediaMux();

    /**
     * Default no-op; the given callback is never invoked.
     */
    default void setMediaMuxerCallback(Callback callback) {

    }

    /**
     * 设置录制的callback
     */
    default void setRecordAudioCallback(RecordAudioCallback recordAudioCallback) {

    }
}
