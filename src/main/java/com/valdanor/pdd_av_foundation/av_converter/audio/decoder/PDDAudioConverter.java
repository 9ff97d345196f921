/*
 * Converts the audio track of a media file into raw PCM written to a destination file.
 * decodeAudioFormat opens a MediaExtractor, takes the first track whose MIME begins with "audio/",
 * turns its MediaFormat into a PDDAudioFormat and releases the extractor. convertMusicFile goes
 * through decodeMusicFile and demuxToMusicFile, which select that same track, configure a
 * MediaCodec decoder for it and hand extractor and decoder to a new PcmDecodeTask; on that path
 * the task stops and releases both. updateFormatVal and getBufferedOutputStreamFromFile are public
 * helpers that PcmDecodeTask calls back into. Results are ConverResult codes.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PDDAudioConverter {

    private static final String TAG = "PDDAudioConverter";

    /**
     * Return codes of convertMusicFile: SUCC when everything worked, ERROR_COMMON (0) also when
     * there is no audio track or the decoder cannot be configured, and ERROR_RESAMPLE when the
     * resample path fails.
     */
    public interface ConverResult {
        int ERROR_RESAMPLE = -1;
        int SUCC = 1;
        int ERROR_COMMON = 0;
    }

    public interface PDDAudioFileFormat {
        String PCM = "pcm";
        String AAC = "aac";

        String WAV = "wav";
    }


    /**
     * @param srcFile    源文件
     * @param dstFile    目标文件
     * @param duration   时长
     * @param audioInfo  目标音频格式
     */
    public static int convertMusicFile(String srcFile, String dstFile, String m_mime_str, long duration, PDDAudioFormat audioInfo) {
        // The start time is fixed at 0. A non-zero duration makes PcmDecodeTask stop at that time
        // and loop short sources to fill it, while a duration of 0 decodes the whole track.
        return decodeMusicFile(srcFile, dstFile, m_mime_str, 0L, duration, audioInfo);
    }


    /**
     * @param srcFile 待解析的文件地址
     * @return PDDAudioFormat 音频格式，解析失败返回null
     */
    public static PDDAudioFormat decodeAudioFormat(String srcFile) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaFormat mediaFormat;

        PDDAudioFormat audioFormat = null;

        // Failures are only logged here, so the call goes on to look for a track either way.
        setDataSource(mediaExtractor, srcFile);
        mediaFormat = getAudioTrackFormat(mediaExtractor);

        // Only the MediaFormat is needed, so the extractor is released before parsing.
        mediaExtractor.release();
        if (mediaFormat == null) {
            return null;
        }

        audioFormat = PDDAudioFormat.parseAudioFormat(mediaFormat);

        return audioFormat;
    }

    /**
     * Tracks are scanned in order and the first audio MIME wins; selecting it makes later
     * readSampleData calls return that track's samples.
     */
    private static MediaFormat getAudioTrackFormat(MediaExtractor mediaExtractor) {
        MediaFormat mediaFormat = null;

        int audioTrack = -1;

        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            mediaFormat = mediaExtractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                audioTrack = i;
                break;
            }
        }

        if (audioTrack != -1) {
            mediaExtractor.selectTrack(audioTrack);
            mediaFormat = mediaExtractor.getTrackFormat(audioTrack);
        } else {
            // Without this reset, the format of the last non-audio track would be returned.
            mediaFormat = null;
        }

        return mediaFormat;
    }

    /**
     * Tries the path first, then opens the file and passes its descriptor, which is closed again
     * when the try-with-resources block ends.
     */
    private static void setDataSource(MediaExtractor mediaExtractor, String srcFile) {
        try {
            mediaExtractor.setDataSource(srcFile);
        } catch (Exception sourceFileEx) {
            Logger2.e(TAG, "setDataSource1: ", sourceFileEx);
            try {
                try (FileInputStream fileInputStream = new FileInputStream(srcFile)) {
                    mediaExtractor.setDataSource(fileInputStream.getFD());
                }
            } catch (Exception fileEx) {
                Logger2.e(TAG, "decode MusicFile setDataSource error " + fileEx);
            }
        }
    }

    /**
     * Returns 0 (ERROR_COMMON) when no audio track is found or the decoder cannot be set up, and
     * in those cases releases the extractor itself.
     */
    private static int demuxToMusicFile(MediaExtractor mediaExtractor, String dstFile, String m_mime_str, long startTime, long duration, PDDAudioFormat dstAudioFormat) {
        MediaFormat mediaFormat;
        int ret = 0;
        mediaFormat = getAudioTrackFormat(mediaExtractor);
        if (mediaFormat == null) {
            mediaExtractor.release();
            return ret;
        }
        PDDAudioFormat audioFormat = PDDAudioFormat.parseAudioFormat(mediaFormat);
        String mime = audioFormat.mime;
        if (!TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
            // The MIME is rewritten in both the PDDAudioFormat and the MediaFormat, so
            // createDecoderByType and configure see the same type.
            if (TextUtils.equals("audio/ffmpeg", mime)) {
                mime = "audio/mpeg";
                audioFormat.mime = mime;
                mediaFormat.setString(MediaFormat.KEY_MIME, mime);
            }

            MediaCodec mediaDecode = null;

            try {
                mediaDecode = MediaCodec.createDecoderByType(mime);
                // No surface, no crypto and flags 0, which configures the codec as a decoder.
                mediaDecode.configure(mediaFormat, null, null, 0);
            } catch (Exception e) {
                Logger2.e(TAG, "media codec configure exception " + e);
                e.printStackTrace();
                if (mediaDecode != null) {
                    mediaDecode.release();
                }
                mediaExtractor.release();
                return ret;
            }

            ret = getDecodeData(mediaExtractor, mediaDecode, dstFile, audioFormat, dstAudioFormat, startTime, duration);
            Logger2.i(TAG, "Decode Data End");
        } else {
            Logger2.e(TAG, "not audio file mime error: " + mime);
        }
        return ret;

    }

    private static int decodeMusicFile(String srcFile, String dstFile, String m_mime_str, long startTime, long duration, PDDAudioFormat audioFormat) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        setDataSource(mediaExtractor, srcFile);
        return demuxToMusicFile(mediaExtractor, dstFile, m_mime_str, startTime, duration, audioFormat);
    }

    private static int getDecodeData(MediaExtractor mediaExtractor, MediaCodec mediaDecode, String dstFile, PDDAudioFormat curFormat, PDDAudioFormat dstFormat, long startTime, long duration) {
        return new PcmDecodeTask().decodeToPcm(mediaExtractor, mediaDecode, dstFile, curFormat, dstFormat, startTime, duration);
    }


    /**
     * Each field is overwritten only when its key is present, so a partial format keeps the
     * earlier sample rate or channel count.
     */
    public static void updateFormatVal(PDDAudioFormat audioFormat, MediaFormat mediaFormat) {
        audioFormat.sampleRate = mediaFormat.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE) ?
                mediaFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE) : audioFormat.sampleRate;
        audioFormat.channelCount = mediaFormat.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT) ?
                mediaFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT) : audioFormat.channelCount;
    }

    /**
     * Returns null when anything fails; PcmDecodeTask checks for null before writing.
     */
    public static BufferedOutputStream getBufferedOutputStreamFromFile(String dstFile) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File dstFileObj = new File(dstFile);
            // /data/ 下已存在的文件先删除
            if (!TextUtils.isEmpty(dstFile) && dstFile.startsWith("/data/") && dstFileObj.exists()) {
                SensitiveApiGuard.deleteFile(dstFileObj);
            }
            // Outside /data/ an existing file is kept, and the FileOutputStream opened without
            // append then truncates it.
            dstFileObj.createNewFile();
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dstFileObj));
        } catch (Exception e) {
            Logger2.e(TAG, "GetBufferedOutputStreamFromFile error: " + e);
        }
        return bufferedOutputStream;
    }

}
