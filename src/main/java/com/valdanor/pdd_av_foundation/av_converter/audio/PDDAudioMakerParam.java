/*
 * Carries the inputs for AudioMaker, filled through Builder. Volumes and trim values default to -1
 * to mean "not set", and the predicates read these values to choose between mixing and copying.
 * The fields stay public, and make writes bgmFilePath back.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio;

import android.text.TextUtils;

public class PDDAudioMakerParam {
  /**
   * -1 (unset) and 1 both mean the video volume is unchanged; 0 removes the video audio.
   */
  public float videoVolume;
  /**
   * Path of the decoded BGM PCM. When it is empty, make derives it from bgmAAcFilePath and fills
   * it in.
   */
  public String bgmFilePath;
  public float bgmVolume;
  /**
   * startPos and clipDur are compared with MediaExtractor sample times, so they are in
   * microseconds.
   */
  public long startPos = -1;
  public long clipDur = -1;
  public String videoFilePath;
  public String bgmAAcFilePath;

  private PDDAudioMakerParam(Builder builder) {
    this.bgmFilePath = builder.bgmFilePath;
    this.videoVolume = builder.videoVolume;
    this.bgmVolume = builder.bgmVolume;
    this.startPos = builder.startPos;
    this.clipDur = builder.clipDur;
    this.videoFilePath = builder.videoFilePath;
    this.bgmAAcFilePath = builder.bgmAACFilePath;
  }


  /**
   * BGM counts only with both an AAC path and a positive volume; bgmFilePath alone is not enough.
   */
  public boolean isUseBGM() {
    return !TextUtils.isEmpty(bgmAAcFilePath) && bgmVolume > 0;
  }

  /**
   * Example: 0.5 gives true, while 1 and -1 give false.
   */
  public boolean isVolumeChanged() {
    return videoVolume != -1 && videoVolume != 1;
  }

  /**
   * The same test makeOrCopy uses to pick mixing over a plain copy.
   */
  public boolean isNeedAudioMake() {
    return isVolumeChanged() || isUseBGM();
  }

  public static Builder newBuilder() {
    return new Builder();
  }


  public static final class Builder {

    private String bgmFilePath;
    private float videoVolume = -1.0f;
    private float bgmVolume = -1.0f;
    private long startPos = -1;
    private long clipDur = -1;
    private String videoFilePath;
    private String bgmAACFilePath;

    public Builder bgmFilePath(String bgmFilePath) {
      this.bgmFilePath = bgmFilePath;
      return this;
    }

    public Builder videoVolume(float videoVolume) {
      this.videoVolume = videoVolume;
      return this;
    }

    public Builder bgmVolume(float bgmVolume) {
      this.bgmVolume = bgmVolume;
      return this;
    }


    public Builder startPos(long startPos) {
      this.startPos = startPos;
      return this;
    }

    public Builder clipDur(long clipDur) {
      this.clipDur = clipDur;
      return this;
    }

    public Builder videoFilePath(String videoFilePath) {
      this.videoFilePath = videoFilePath;
      return this;
    }


    public Builder bgmAACFilePath(String bgmAACFilePath) {
      this.bgmAACFilePath = bgmAACFilePath;
      return this;
    }


    public PDDAudioMakerParam build() {
      return new PDDAudioMakerParam(this);
    }
  }
}
