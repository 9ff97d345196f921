/*
 * Lists the recording modes: system recording, effect recording, audio-file playback, a mode
 * without an audio track, and comment recording.
 */
package com.valdanor.pdd_av_foundation.androidcamera.record;

/**
 * 录制模式
 */
public enum RecordMode {

    /**
     * System_Record_Mode 系统录制器录制
     */
    SYSTEM_RECORD_MODE,

    /*
     * Effect_Record_Mode 特效录制
     */
    EFFECT_RECORD_MODE,

    /**
     * 传入的音频文件播放的模式
     */
    AUDIO_FILE_PLAY_RECORD_MODE,

    AUTO_RECORD_MODE,

    /*
     *  无录音编码轨
     */
    NO_AUDIO_MODE,
    /*
     * 录制点评模式
     * */
    AUDIO_COMMENT_MODE;

}
