/*
 * Describes PCM audio by its channel layout, sample format and sample rate, and converts between
 * byte counts and per-channel sample counts. The constructor maps raw channel and byte counts
 * through the two lookup helpers, and those helpers return null for unsupported values. Callers
 * therefore check isValid before relying on the enum fields. Equality compares layouts by channel
 * count, then format and rate.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCCodec;

import java.util.Arrays;

public class AudioFormat {
  private ChannelLayout channelLayout;
  private SampleFormat sampleFormat;
  private int sampleRate;

  /**
   * Only 1 or 2 channels and 1, 2 or 4 bytes are recognised; any other value leaves the matching
   * field null instead of throwing.
   */
  public AudioFormat(int channels, int bytesPerSample, int sampleRate) {
    this.channelLayout = channelLayoutForCount(channels);
    this.sampleFormat = sampleFormatForBytes(bytesPerSample);
    this.sampleRate = sampleRate;
  }

  public boolean isValid() {
    return channelLayout != null && sampleFormat != null;
  }

  public SampleFormat getSampleFormat() {
    return sampleFormat;
  }

  public ChannelLayout getChannelLayout() {
    return channelLayout;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  @Override
  public boolean equals(Object o) {
    // Layouts are compared through isSameLayout, so two formats that both have a null layout never
    // count as equal, even to themselves.
    return (o instanceof AudioFormat)
        && ChannelLayout.isSameLayout(channelLayout, ((AudioFormat) o).channelLayout)
        && sampleFormat == ((AudioFormat) o).sampleFormat
        && sampleRate == ((AudioFormat) o).sampleRate;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {channelLayout, sampleFormat, sampleRate});
  }

  /**
   * Bytes for sampleCount interleaved frames are channels times bytes per sample times count. For
   * example, stereo S16 with 1024 samples gives 2*2*1024 = 4096. Planar and 64-bit formats fall to
   * the default and yield 0.
   */
  public static int getBufferSize(
    SampleFormat sampleFormat, ChannelLayout channelLayout, int sampleCount) {
    int channels = channelLayout.getChannelCount();
    int frameSize;
    switch (sampleFormat) {
      case AV_SAMPLE_FMT_U8: frameSize = channels * 1; break;
      case AV_SAMPLE_FMT_S16: frameSize = channels * 2; break;
      case AV_SAMPLE_FMT_S32:
      case AV_SAMPLE_FMT_FLT: frameSize = channels * 4; break;
      case AV_SAMPLE_FMT_DBL: frameSize = channels * 8; break;
      default: return 0;
    }
    return frameSize * sampleCount;
  }

  /**
   * Reverses getBufferSize with integer division, so a partial frame is dropped: 4096 bytes of
   * stereo S16 gives 4096/2/2 = 1024, and 4097 bytes gives 1024 too.
   */
  public static int getSampleCount(
    int bufferSize, SampleFormat sampleFormat, ChannelLayout channelLayout) {
    int channels = channelLayout.getChannelCount();
    switch (sampleFormat) {
      case AV_SAMPLE_FMT_U8: return bufferSize / channels / 1;
      case AV_SAMPLE_FMT_S16: return bufferSize / channels / 2;
      case AV_SAMPLE_FMT_S32:
      case AV_SAMPLE_FMT_FLT: return bufferSize / channels / 4;
      case AV_SAMPLE_FMT_DBL: return bufferSize / channels / 8;
      default: return 0;
    }
  }

  /**
   * Four bytes map to signed 32-bit integer, never to float.
   */
  public static SampleFormat sampleFormatForBytes(int bytes) {
    switch (bytes) {
      case 1: return SampleFormat.AV_SAMPLE_FMT_U8;
      case 2: return SampleFormat.AV_SAMPLE_FMT_S16;
      case 4: return SampleFormat.AV_SAMPLE_FMT_S32;
      default: return null;
    }
  }

  public static ChannelLayout channelLayoutForCount(int channels) {
    switch (channels) {
      case 1: return ChannelLayout.MONO;
      case 2: return ChannelLayout.STEREO;
      default: return null;
    }
  }

  public enum SampleFormat {
    AV_SAMPLE_FMT_U8,
    AV_SAMPLE_FMT_S16,
    AV_SAMPLE_FMT_S32,
    AV_SAMPLE_FMT_FLT,
    AV_SAMPLE_FMT_DBL,
    AV_SAMPLE_FMT_U8P,
    AV_SAMPLE_FMT_S16P,
    AV_SAMPLE_FMT_S32P,
    AV_SAMPLE_FMT_FLTP,
    AV_SAMPLE_FMT_DBLP,
    AV_SAMPLE_FMT_S64,
    AV_SAMPLE_FMT_S64P
  }

  public enum ChannelLayout {
    MONO(1),
    STEREO(2);

    private final int channelCount;
    ChannelLayout(int channels) {
      channelCount = channels;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public static boolean isSameLayout(ChannelLayout layout1, ChannelLayout layout2) {
      // The different null sentinels (-1 and -2) keep a null layout from matching anything,
      // including another null.
      int count1 = (layout1 == null) ? -1 : layout1.getChannelCount();
      int count2 = (layout2 == null) ? -2 : layout2.getChannelCount();
      return count1 == count2;
    }
  }
}
