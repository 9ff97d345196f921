package com.valdanor.pdd_av_foundation.androidcamera;

/**
 * 音频录制的回调
 */
public interface RecordAudioCallback {
}
