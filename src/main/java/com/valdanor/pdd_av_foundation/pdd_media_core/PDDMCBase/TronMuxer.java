/*
 * Declares the native interface of a media muxer. _init takes a string and a format and returns a
 * long, which every other method takes as its first argument. Adding tracks, writing samples,
 * start, stop and release are each a single native call. This class loads no library, so the
 * implementing library must be loaded before any of these can run.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

public class TronMuxer {
    private native long _init(String testString, int format);

    private native int _addVideoTrack(long test, int encoding_id, long frame_rate_duration_64, int width, int height, int fps_num, int fps_den, int profile, int level, int codec, byte[] extradata, int extradata_size);

    private native int _addAudioTrack(long test, int channel_cnt, int bit_rate, long sample_rate, int profile,int bit_cnt_per_sample, byte[] extradata, int extradata_size);

    private native int _writeVideoData(long test, byte[] data, int display_frame_index, long dtsInUsUndeprecated, int is_keyframe, long pts);

    private native int _writeAudioData(long test, byte[] data, int display_frame_index, long dtsInSampleTrackFrame, int is_keyframe);

    private native int _start(long test, String test_string);

    private native int _stop(long test);

    private native int _release(long test);
}
