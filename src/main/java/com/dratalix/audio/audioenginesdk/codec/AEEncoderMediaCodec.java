/*
 * Adapts AEAudioMediaCodecEncoder to the AEAudioEncoder API: create() builds, configures and
 * starts the inner encoder, encode() forwards frames to it, and releaseEncoder() stops and
 * releases it. All of this is gated on API level 16 (JELLY_BEAN); below it create() and encode()
 * return -1.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.os.Build;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger2;

public class AEEncoderMediaCodec extends AEAudioEncoder {
    private static final String TAG = "audio_engine_aEEM";

    private AEAudioMediaCodecEncoder mediaCodecEncoder;

    @Override
    public int create(int sampleRate, int channel, int bitRate, AVEncodedFrameListener listener) {
        int ret = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaCodecEncoder = new AEAudioMediaCodecEncoder();
            mediaCodecEncoder.create(sampleRate, channel, bitRate);
            mediaCodecEncoder.setEncoderListener(listener);
            // The result of start() is not used; reaching this branch is enough for create() to
            // return 0.
            mediaCodecEncoder.start();
            ret = 0;
        } else {
            Logger2.error(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN");
        }
        return ret;
    }

    @Override
    public int releaseEncoder() {
        int ret = -1;
        if (mediaCodecEncoder == null) {
            Logger2.info(TAG, "mediaCodecEncoder is null");
            return ret;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The inner stop() already releases the encoder, so the following releaseEncoder()
            // repeats that release and flag reset.
            mediaCodecEncoder.stop();

            mediaCodecEncoder.releaseEncoder();
        }

        return 0;
    }

    @Override
    public int encode(FrameBuffer frameBuffer) {
        int ret = -1;
        // Returns -1 before create(). Otherwise it returns what the inner encode
        // reports.
        if (mediaCodecEncoder == null) {
            Logger2.info(TAG, "mediaCodecEncoder is null");
            return ret;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ret = mediaCodecEncoder.encode(frameBuffer);
        }

        return ret;
    }

    @Override
    public boolean isReady() {
        // Always true; readiness is not tracked for this backend.
        return true;
    }
}
