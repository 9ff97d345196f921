/*
 * Builds the audio track of an output video. makeOrCopy either copies the source's compressed
 * audio samples straight into the VideoMuxer, or calls make. make decodes the video's own audio
 * and/or a background AAC file to PCM, mixes them with per-source volumes into a temporary AAC
 * file through PcmMixUtils, and copies that file's samples into the muxer through extractFromFile
 * and copyAudioTrack. The audioFormat field is set inside make and then serves as the PCM decode
 * target and the AAC encode format. Temporary PCM and AAC files are deleted in finally blocks.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.av_converter.audio.mixer.PcmMixUtils;
import com.valdanor.pdd_av_foundation.av_converter.audio.mixer.PcmMixer;
import com.valdanor.pdd_av_foundation.av_converter.audio.decoder.PDDAudioConverter;
import com.valdanor.pdd_av_foundation.av_converter.controller.CompressTempFiles;
import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;
import com.valdanor.pdd_av_foundation.av_converter.muxer.VideoMuxer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频音频 (video audio) + 背景声音(background audio)
 */
public class AudioMaker {

  private static final String PDD_AV_AUDIO_MAKER = "PDDAudioMaker";

  /**
   * Default read buffer for copyAudioTrack, used when the track format gives no
   * KEY_MAX_INPUT_SIZE.
   */
  private final int bufferSize = 64 * 1024; //64KB

  private Context context;
  private PcmMixer mixer;
  private PDDAudioFormat audioFormat;

  public AudioMaker(Context context) {
    this.context = context;
  }



  /**
   * Mixes the video's own audio (weighted by videoVolume) with the BGM (weighted by bgmVolume)
   * into AAC and writes it to the muxer. When the video's audio is used, the caller's extractor is
   * released here and must not be used afterwards.
   */
  public void make(MediaExtractor extractor, MediaCodec.BufferInfo bufferInfo,
      PDDAudioMakerParam editParam, VideoMuxer videoMuxer) throws Exception {

    // When both volumes are zero the muxer is told there is no audio track, so no silent track is
    // produced. The Builder default of -1 does not count as zero.
    boolean mixOff = editParam.videoVolume == 0 && editParam.bgmVolume == 0;
    if (mixOff) {
      videoMuxer.handleNoAudioTrack();
      return;
    }
    long startDoMixDecodeTime = System.currentTimeMillis();

    List<Float> volumes = new ArrayList<>();
    List<String> mixPcmPaths = new ArrayList<>();


    String outputPath = editParam.videoFilePath;

    // The path is created even when the video audio is never decoded; deleteFile's exists() check
    // then skips it.
    String demuxPcmPath = CompressTempFiles.createTempFilePath(context, "_demux.pcm");

    int audioTrackIndex = findAudioTrack(extractor);
    // The video audio is used only when a track exists and videoVolume is positive. With the
    // default -1 and BGM enabled, only the BGM is heard.
    if (audioTrackIndex >= 0 && editParam.videoVolume > 0) {
      extractor.selectTrack(audioTrackIndex);
      MediaFormat audioFormat = extractor.getTrackFormat(audioTrackIndex);

      this.audioFormat = PDDAudioFormat.parseAudioFormat(audioFormat);
      this.audioFormat.setAACCodecDefaultFormat();

      // convertMusicFile is given the file path rather than this extractor, so the extractor can
      // be released before decoding.
      extractor.release();

      //1.decode video pcm resource
      PDDAudioConverter
          .convertMusicFile(outputPath, demuxPcmPath, "pcm", 0, this.audioFormat);
      mixPcmPaths.add(demuxPcmPath);
      volumes.add(editParam.videoVolume);
    }

    // If the video audio was not used, the format comes from the BGM file; if neither yields one,
    // audioFormat stays null for the later steps.
    if (this.audioFormat != null) {
      Logger2.debug(PDD_AV_AUDIO_MAKER, "VideoAudioFormat is " + audioFormat);
      this.audioFormat.setAACCodecDefaultFormat();
    } else if (!TextUtils.isEmpty(editParam.bgmAAcFilePath)) {
      PDDAudioFormat bgmAudioFormat = PDDAudioConverter.decodeAudioFormat(editParam.bgmAAcFilePath);
      if (bgmAudioFormat != null) {
        this.audioFormat = bgmAudioFormat;
        this.audioFormat.setAACCodecDefaultFormat();
      }
    }

    if (editParam.isUseBGM() && !(editParam.bgmVolume <= 0)) {
      //2.decode music pcm resource
      if (TextUtils.isEmpty(editParam.bgmFilePath)) {
        // Replaces the last three characters with "pcm", e.g. "/x/song.aac" becomes "/x/song.pcm".
        // Storing it in bgmFilePath lets a later call with the same params reuse the decoded PCM.
        String pcmMixPath = editParam.bgmAAcFilePath
            .substring(0, editParam.bgmAAcFilePath.length() - 3) + "pcm";
        editParam.bgmFilePath = pcmMixPath;
        PDDAudioConverter
            .convertMusicFile(editParam.bgmAAcFilePath, pcmMixPath, "pcm", 0, audioFormat);
      }

      mixPcmPaths.add(editParam.bgmFilePath);
      volumes.add(editParam.bgmVolume);
    }

    // The list can still be empty, e.g. with a positive videoVolume, a source with no audio track
    // and no BGM.
    boolean noResource = mixPcmPaths.size() == 0;
    if (noResource) {
      videoMuxer.handleNoAudioTrack();
      return;
    }

    String mixAACPath = CompressTempFiles.createTempFilePath(context, "_mix.aac");

    try {
      //3.mix pcm resource to media patch
      mixer = PcmMixer.create(volumes);
      PcmMixUtils.mixToAacFile(mixPcmPaths, mixer, mixAACPath, audioFormat);


      //4.extract audio track data of media file
      extractFromFile(mixAACPath, bufferInfo, editParam, videoMuxer);

      Logger2.info(PDD_AV_AUDIO_MAKER,
          "Audio Make Spend Time: " + (System.currentTimeMillis() - startDoMixDecodeTime));
    } finally {
      // Only paths under "/data/" are removed, so a BGM PCM elsewhere survives for reuse through
      // bgmFilePath.
      deleteFile(demuxPcmPath);
      deleteFile(mixAACPath);
    }
  }


  /**
   * Opens the mixed file by path and, if that throws, retries with a file descriptor. A second
   * failure is only logged before copying starts.
   */
  private void extractFromFile(String inputPath, MediaCodec.BufferInfo bufferInfo,
      PDDAudioMakerParam audioEditParams, VideoMuxer videoMuxer) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(inputPath);
    } catch (Exception e) {
      e.printStackTrace();
      try (FileInputStream in = new FileInputStream(inputPath)) {
        FileDescriptor fileDescriptor = in.getFD();
        extractor.setDataSource(fileDescriptor);
      } catch (Exception e1) {
        e1.printStackTrace();
        Logger2.error(PDD_AV_AUDIO_MAKER, "decode MusicFile setDataSource error " + e1);
      }
    }

    try {
      // startPos and clipDur trim the mixed file the same way they would trim the original track.
      copyAudioTrack(extractor, bufferInfo, audioEditParams.startPos, audioEditParams.clipDur,
          videoMuxer);
    } finally {
      extractor.release();
    }
  }

  /**
   * Deletes only non-empty paths starting with "/data/"; other paths are left alone, and errors
   * are logged rather than thrown.
   */
  private void deleteFile(String FilePath) {
    if (!TextUtils.isEmpty(FilePath) && FilePath.startsWith("/data/")) {
      try {
        File file = new File(FilePath);
        if (file.exists()) {
          SensitiveApiGuard.deleteFile(file);
        }
      } catch (Exception e) {
        PLog.e(PDD_AV_AUDIO_MAKER, "deleteFile " + e);
        e.printStackTrace();
      }
    }
  }


  /**
   * 直接拷贝音频轨 (Directly copy audio track)
   */
  public void copyAudioTrack(MediaExtractor extractor, MediaCodec.BufferInfo bufferInfo,
      long startTime, long clipDur, VideoMuxer videoMuxer) throws Exception {

    // Copies the compressed samples of the first audio track, starting startTime after the first
    // sample and lasting clipDur, without re-encoding.
    int audioTrackIndex = findAudioTrack(extractor);
    if (audioTrackIndex >= 0) {
      extractor.selectTrack(audioTrackIndex);
      MediaFormat audioFormat = extractor.getTrackFormat(audioTrackIndex);

      // An ADTS stream carries a header on every sample, which is removed before each write below.
      int isADTS = 0;
      if (audioFormat.containsKey(MediaFormat.KEY_IS_ADTS)) {
        isADTS = audioFormat.getInteger(MediaFormat.KEY_IS_ADTS);
      }

      int writeTrackIndex = videoMuxer.addTrack(audioFormat, true);

      int bufferSize = this.bufferSize;
      if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
        bufferSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
      }

      // sampleTime is the first sample's time before seeking, and all trim maths is relative to
      // it. With 20000 and startTime 1000000 the seek goes to 1020000, capped at the track
      // duration.
      long sampleTime = extractor.getSampleTime();
      long seekTime = sampleTime + startTime;
      long duration = 0;
      try {
        duration = audioFormat.getLong(MediaFormat.KEY_DURATION);
        // getLong throws when KEY_DURATION is absent; the seek is then skipped and copying starts
        // from the current position.
        extractor.seekTo(Math.min(seekTime, duration), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      } catch (Exception e) {
        PLog.e(PDD_AV_AUDIO_MAKER,
            "MediaExtractor seek exception! start = " + seekTime + ", duration = " + duration);
      }


      ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
      boolean sawEOS = false;
      // Stops at end of stream, when the clip length is reached, or when the muxer reports its
      // audio finished.
      while (!sawEOS && !videoMuxer.isAudioFinished()) {
        int trackIndex = extractor.getSampleTrackIndex();
        if (trackIndex != audioTrackIndex) {
          // A track index of -1 means the extractor has no more samples.
          if (trackIndex == -1) {
            sawEOS = true;
          }
        } else {
          bufferInfo.size = extractor.readSampleData(buffer, 0);
          // Example: sampleTime 0, startTime 1000000, clipDur 5000000 stops at the first sample at
          // or after 6000000.
          long currentTime = extractor.getSampleTime() - sampleTime - startTime;
          if (bufferInfo.size < 0 || currentTime >= clipDur) {
            sawEOS = true;
            bufferInfo.size = 0;
          } else {
            // The timestamp keeps the extractor's absolute time and is not shifted by startTime.
            bufferInfo.presentationTimeUs = extractor.getSampleTime();
            bufferInfo.offset = 0;
            bufferInfo.flags = extractor.getSampleFlags();

            // Waits for the muxer to start before the first sample is written.
            if (!videoMuxer.isMuxerStarted()) {
              videoMuxer.awaitMuxerStart();
            }

            // ADTS removed 7 byte
            if (isADTS == 1) { // ADTS_HEADER_LEN = 7
              // Skips the 7-byte ADTS header by offset; a 371-byte sample becomes offset 7, size
              // 364.
              bufferInfo.set(7, bufferInfo.size - 7, bufferInfo.presentationTimeUs,
                  bufferInfo.flags);
            }
            videoMuxer.writeSampleData(writeTrackIndex, buffer, bufferInfo);
            extractor.advance();
          }
        }
      }

      // Unselecting leaves the extractor with no track selected, ready for further use.
      extractor.unselectTrack(audioTrackIndex);
    } else {
      videoMuxer.handleNoAudioTrack();
      Logger2.debug(PDD_AV_AUDIO_MAKER, "not find track index");
    }
  }


  /**
   * Returns the first track whose MIME starts with "audio/", or -5 when there is none; callers
   * only test for >= 0.
   */
  private int findAudioTrack(MediaExtractor extractor) {
    int numTracks = extractor.getTrackCount();
    int audioTrackIndex = -5;
    for (int i = 0; i < numTracks; ++i) {
      MediaFormat format = extractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith("audio/")) {
        audioTrackIndex = i;
        break;
      }
    }
    return audioTrackIndex;
  }



  public void makeOrCopy(MediaExtractor extractor, MediaCodec.BufferInfo bufferInfo,
      PDDAudioMakerParam audioEditParams, VideoMuxer muxer) throws Exception {
    // Re-encoding is needed only for BGM or a changed video volume; otherwise the original bytes
    // are copied, which keeps quality and skips decoding.
    if (audioEditParams.isUseBGM() || audioEditParams.isVolumeChanged()) {
      make(extractor, bufferInfo, audioEditParams, muxer);
    } else {
      copyAudioTrack(extractor, bufferInfo, audioEditParams.startPos, audioEditParams.clipDur,
          muxer);
    }
  }
}
