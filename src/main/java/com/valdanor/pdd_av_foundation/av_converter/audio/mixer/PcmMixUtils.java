/*
 * Mixes several raw PCM files into one through a PcmMixer. mixToCallback reads every input in
 * 1024-byte rounds, pads ended inputs with silence, and passes each mixed block to a MixCallback
 * until all inputs are exhausted. mixToAacFile supplies a callback that writes the blocks to a
 * temporary PCM file, encodes that file to AAC with PDDAudioEncoder, deletes the temporary file,
 * and then throws if mixing failed.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.mixer;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.av_converter.audio.encoder.PDDAudioEncoder;
import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * PCM mixing tool
 */
public class PcmMixUtils {

  private static final String PDD_AV_MIXER = "PDDAudioMixer";

  /**
   * Multiple pcm resources are mixed into an aac resource. A failed mix is thrown as an
   * IOException after the temp file is removed.
   */
  public static void mixToAacFile(List<String> mixFilePaths, PcmMixer mixer,
      String outputPath, PDDAudioFormat encodeAudioFormat) throws IOException {
    // The temp name is the output path plus a suffix, e.g. "x_mix.aac" becomes
    // "x_mix.aacmixTemp.pcm".
    String mixTempPath = outputPath + "mixTemp.pcm";
    // A one-element array so the anonymous callback can set the flag.
    final boolean[] mixFailed = new boolean[1];
    try {
      final FileOutputStream fos = new FileOutputStream(mixTempPath);
      mixToCallback(mixFilePaths, mixer, new MixCallback() {
        @Override
        public void onMixComplete() {
          try {
            if (fos != null) {
              fos.close();
            }
            PLog.i(PDD_AV_MIXER, "onMixComplete()");
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onMixError(int errorCode) {
          mixFailed[0] = true;
          try {
            if (fos != null) {
              fos.close();
            }
            PLog.i(PDD_AV_MIXER, "onMixError()，errorCode = " + errorCode);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onPcmData(byte[] pcm) throws IOException {
          // An IOException here is caught in mixToCallback and reported as onMixError(1), which
          // closes this stream.
          fos.write(pcm);
        }
      });
    } catch (FileNotFoundException e) {
      mixFailed[0] = true;
      Logger2.warn(PDD_AV_MIXER, "FileNotFoundException " + e);
      e.printStackTrace();
    }

    // Encoding runs only after a complete mix.
    if (!mixFailed[0]) {
      PDDAudioEncoder pddAudioEncoder = PDDAudioEncoder.createAccEncoder(mixTempPath, encodeAudioFormat);
      pddAudioEncoder.encodeToFile(outputPath);
    }

    // The temp file is removed on both success and failure, before any exception is thrown.
    if (!TextUtils.isEmpty(mixTempPath) && mixTempPath.startsWith("/data/")) {
      File tempFile = new File(mixTempPath);
      if (SafeCollections.exists(tempFile)) {
        SensitiveApiGuard.deleteFile(tempFile);
      }
    }
    if (mixFailed[0]) {
      throw new IOException("mix pcm failed: " + mixTempPath);
    }
  }

  // stops at the first stream that fails to close
  private static void close(FileInputStream[] fs) {
    try {
      for (FileInputStream f : fs) {
        if (f != null) {
          f.close();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Multiple pcm resources are mixed into a pcm byte array
   */
  public static void mixToCallback(List<String> mixFilePaths, PcmMixer mixer, MixCallback mixCb) {
    // Becomes true only after a round in which every input has ended.
    boolean isInputReady = true;
    // An empty list gives zero streams. mixer.mix then returns null, and the loop finishes after
    // one round with onMixComplete.
    FileInputStream[] fs = new FileInputStream[SafeCollections.size(mixFilePaths)];
    try {
      //1.open stream
      for (int i = 0; i < fs.length; i++) {
        // A missing input throws FileNotFoundException, an IOException, so it leads to
        // onMixError(1) and the streams already opened are closed.
        fs[i] = new FileInputStream(SafeCollections.get(mixFilePaths, i));
      }
      //2.read data
      byte[][] samples = new byte[fs.length][];
      boolean[] isOver = new boolean[fs.length];
      // Each round takes 1024 bytes, i.e. 512 16-bit samples, from every input.
      byte[] temp = new byte[1024];
      //3.loop until all streams are read
      do {
        isInputReady = true;
        for (int i = 0; i < fs.length; i++) {
          FileInputStream f = fs[i];
          // Zero-filling makes a short final read end in silence. The copy is needed because temp
          // is reused for the next input.
          Arrays.fill(temp, (byte) 0);
          if (!isOver[i] && f.read(temp) != -1) {
            samples[i] = Arrays.copyOf(temp, temp.length);
          } else {
            // An ended input adds silence so the others keep going, and it is not read again.
            isOver[i] = true;
            samples[i] = new byte[temp.length];
          }
        }
        byte[] pcm = mixer.mix(samples);
        if (pcm != null && mixCb != null) {
          mixCb.onPcmData(pcm);
        }
        // The round in which the last input returns -1 still mixes and emits a block of 1024 zero
        // bytes.
        for (boolean b : isOver) {
          isInputReady &= b;
        }
      } while (!isInputReady);

      if (mixCb != null) {
        mixCb.onMixComplete();
      }
    } catch (IOException e) {
      e.printStackTrace();
      if (mixCb != null) {
        mixCb.onMixError(1);
      }
    } finally {
      //4.release resource
      close(fs);
    }
  }


  /**
   * onPcmData receives each mixed block. Afterwards exactly one of onMixComplete or onMixError
   * is called, unless an exception other than IOException escapes.
   */
  public interface MixCallback {

    void onMixComplete();

    void onMixError(int errorCode);

    void onPcmData(byte[] pcm) throws IOException;
  }


}
