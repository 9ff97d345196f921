package com.valdanor.pdd_av_foundation.av_converter.model;

import android.media.AudioFormat;
import android.media.MediaFormat;

/**
 * An audio stream's PCM shape: sample rate, channels, bits per sample, plus its MIME type and
 * duration in microseconds. Two formats are equal when their PCM shape is.
 */
public class PDDAudioFormat {
    public int sampleRate;
    public int channelCount;
    public int bitWidth;
    public long duration;
    public String mime;

    /** Reads rate, channels, MIME, duration and PCM bit depth (0 when the format doesn't say). */
    public static PDDAudioFormat parseAudioFormat(MediaFormat mediaFormat) {
        PDDAudioFormat format = new PDDAudioFormat();
        if (mediaFormat == null) {
            return format;
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            format.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            format.channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            format.duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        format.mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        format.bitWidth = parseBitDepth(mediaFormat, 0);
        return format;
    }

    /** Bits per sample from the PCM encoding key, or defaultBits when it is absent or unknown. */
    public static int parseBitDepth(MediaFormat mediaFormat, int defaultBits) {
        if (mediaFormat == null || !mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            return defaultBits;
        }
        switch (mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 8;
            case AudioFormat.ENCODING_PCM_16BIT:
                return 16;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 32;
            default:
                return defaultBits;
        }
    }

    /** What the AAC encoder takes: 16-bit PCM in at most two channels. */
    public void setAACCodecDefaultFormat() {
        mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        bitWidth = 16;
        if (channelCount > 2) {
            channelCount = 2;
        }
    }

    /** Bytes per sample of one channel. */
    public int getByteNum() {
        return bitWidth / 8;
    }

    /** Bytes per second of the raw PCM. */
    public long getBitrate() {
        return (long) sampleRate * channelCount * getByteNum();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PDDAudioFormat)) {
            return false;
        }
        PDDAudioFormat other = (PDDAudioFormat) o;
        return sampleRate == other.sampleRate && channelCount == other.channelCount && bitWidth == other.bitWidth;
    }

    @Override
    public int hashCode() {
        return (sampleRate * 31 + channelCount) * 31 + bitWidth;
    }

    @Override
    public String toString() {
        return "PDDAudioFormat{sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", bitWidth=" + bitWidth
                + ", duration=" + duration + ", mime=" + mime + "}";
    }
}
