// Stand-in for the audio engine SDK's resampler, which needs native code: converts interleaved
// 16-bit PCM between sample rates (linear interpolation) and channel counts in Java.
package com.dratalix.audio.audioenginesdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AEAudioResampler {
    public final int _orgSamplerate;
    public final int _orgChannel;
    public final int _tarSampleRate;
    public final int _tarChannel;

    public AEAudioResampler(int orgSampleRate, int orgChannel, int tarSampleRate, int tarChannel) {
        _orgSamplerate = orgSampleRate;
        _orgChannel = orgChannel;
        _tarSampleRate = tarSampleRate;
        _tarChannel = tarChannel;
    }

    /**
     * Resamples inSize bytes from in into out (at most outCapacity bytes).
     *
     * @return bytes written to out, or -1 for an invalid format
     */
    public int process(ByteBuffer in, int inSize, ByteBuffer out, int outCapacity) {
        if (_orgSamplerate <= 0 || _orgChannel <= 0 || _tarSampleRate <= 0 || _tarChannel <= 0) {
            return -1;
        }
        ByteBuffer src = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dst = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        src.position(0);
        dst.position(0);
        int inFrames = inSize / (2 * _orgChannel);
        if (inFrames == 0) {
            return 0;
        }
        long outFrames = (long) inFrames * _tarSampleRate / _orgSamplerate;
        outFrames = Math.min(outFrames, outCapacity / (2 * _tarChannel));
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * _orgSamplerate / _tarSampleRate;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = pos - i0;
            for (int c = 0; c < _tarChannel; c++) {
                double v0 = sample(src, i0, c);
                double v1 = sample(src, i1, c);
                dst.putShort((short) Math.round(v0 + (v1 - v0) * frac));
            }
        }
        return (int) outFrames * 2 * _tarChannel;
    }

    /** The value of target channel c at frame index: mono is spread, extra channels take the last, down-mix to mono averages. */
    private double sample(ByteBuffer src, int frame, int c) {
        int base = frame * _orgChannel * 2;
        if (_tarChannel == 1 && _orgChannel > 1) {
            double sum = 0;
            for (int k = 0; k < _orgChannel; k++) {
                sum += src.getShort(base + k * 2);
            }
            return sum / _orgChannel;
        }
        return src.getShort(base + Math.min(c, _orgChannel - 1) * 2);
    }

    public void releaseResampler() {
    }
}
