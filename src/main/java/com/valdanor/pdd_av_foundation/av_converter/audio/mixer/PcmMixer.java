/*
 * Mixes one block of 16-bit little-endian PCM from each input into a single block. create returns
 * a mixer holding one volume per input. mix scales each sample of the first two inputs by its
 * volume, combines them with a formula that softens overflow, clamps to the short range, and
 * returns bytes. It returns null when the number of inputs does not match the number of volumes.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.mixer;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;

/**
 * pcm 混合器
 */
public abstract class PcmMixer {

  public static PcmMixer create(List<Float> volumes) {
    return new WeightedPcmMixer(volumes);
  }

  public abstract byte[] mix(byte[][] pcmData);


  // 按音量加权的混音算法，只混合前两路
  private static class WeightedPcmMixer extends PcmMixer {

    /**
     * Entry i weights input i; its size must equal the number of inputs passed to mix.
     */
    private List<Float> volumes;

    public WeightedPcmMixer(List<Float> volume) {
      this.volumes = volume;
    }

    @Override
    public byte[] mix(byte[][] pcmData) {
      return mixPcm(pcmData);
    }

    /*
     * 混音算法
     * 正数 + 正数： 结果 = 两个正数之和 - 两个正数之积 (溢出：大于上 声音最大值 ，赋值 声音最大值；小于下 赋值 声音最大值)
     * 正数 + 负数： 结果 = 两个数相加
     * 负数 + 负数： 结果 = 两个负数之和 - 两个负数之积 (溢出：大于上 声音最大值 ，赋值 声音最大值；小于下 赋值 声音最大值)
     * 一个数绝对值为0时， 结果 保持不变
     */
    private byte[] mixPcm(byte[][] pcmDatas) {
      // Example: 2 volumes and 3 inputs return null, which mixToCallback treats as no output for
      // that round.
      if (pcmDatas == null || pcmDatas.length == 0 || volumes == null
          || SafeCollections.size(volumes) != pcmDatas.length) {
        return null;
      }
      int data_i; // data index
      int data_j;

      byte[] lpData = pcmDatas[0];
      int fileNum = pcmDatas.length; // mix audio file numbers
      // The sample count comes from the first input, so every other input must be at least as
      // long.
      int pointNum = lpData.length / 2; // 16 bit samples per file

      short[][] song = new short[fileNum][pointNum];
      for (data_i = 0; data_i < fileNum; data_i++) {
        for (data_j = 0; data_j < pointNum; data_j++) {
          int index = data_j * 2;
          // Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660.
          song[data_i][data_j] = (short) ((pcmDatas[data_i][index] & 0xff) | ((pcmDatas[data_i][index + 1] & 0xff) << 8));
        }
      }

      short[] destSong = new short[pointNum];
      for (data_j = 0; data_j < pointNum; data_j++) {
        // Scaling by volume: sample 10000 at volume 0.5 gives 5000.
        int first = (int) (SafeCollections.shortAt(song[0], data_j) *
            NullUnboxGuard.unboxFloat(SafeCollections.get(volumes, 0)));
        int second;
        // With a single input, second is 0, so the result is the scaled first sample, clamped.
        if (fileNum > 1) {
          second = (int) (SafeCollections.shortAt(song[1], data_j) *
              NullUnboxGuard.unboxFloat(SafeCollections.get(volumes, 1)));
        } else {
          second = 0;
        }

        int sound;
        if (first < 0 && second < 0) {
          // Two negatives: -16384 and -16384 give -32768 + 8192 = -24576.
          sound = first + second - first * second / -32768;
        } else if (first > 0 && second > 0) {
          // Two positives: 16384 and 16384 give 32768 - 268435456/32767 = 32768 - 8192 = 24576, so
          // the sum stays in range.
          sound = first + second - first * second / 32767;
        } else {
          sound = first + second;
        }

        // Clamping covers the plain-sum case and volumes above 1, e.g. sample 20000 at volume 2
        // gives 40000, stored as 32767.
        if (sound > 32767) {
          destSong[data_j] = 32767;
        } else if (sound < -32768) {
          destSong[data_j] = -32768;
        } else {
          destSong[data_j] = (short) sound;
        }
      }
      return toBytes(destSong);
    }

    /**
     * The inverse of the decode above: low byte at the even index, high byte after it.
     */
    public static byte[] toBytes(short[] s) {
      byte[] bytes;
      bytes = new byte[s.length << 1];
      for (int i = 0; i < s.length; i++) {
        int bytePosition = i << 1;
        bytes[bytePosition + 1] = (byte) ((SafeCollections.shortAt(s, i) & 0xff00) >> 8);
        bytes[bytePosition] = (byte) (SafeCollections.shortAt(s, i) & 0x00ff);
      }
      return bytes;
    }
  }
}
