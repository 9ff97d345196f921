/*
 * Copies the first audio track of an input file into an MP4 container and replays the track from
 * its start until a target duration is reached. It writes timestamps again at a fixed step,
 * measured between the first two samples. Afterwards the output is reopened and accepted only if
 * an audio track there reports a positive duration. Every failure path releases the extractor and
 * muxer and returns false.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.muxer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AACConvert {
    private final String TAG = "AACConvert";
    private MediaExtractor mediaExtractor;
    private MediaFormat mediaFormat;
    private MediaMuxer mediaMuxer;
    private int newTrackId;
    /**
     * Microsecond gap between the first two samples of the chosen track; it is added to the
     * timestamp of each sample written.
     */
    private long radioFrameRate;
    private String inputPath;
    /**
     * Remote A/B flag, on by default, that enables the two early exits which stop the copy loop
     * when reads keep failing.
     */
    private final boolean fixInfiniteLoop = AbTestManager.getBoolean("fix_aac_convert_infinite_loop_676", true);

    public boolean concatAudio(String inputMp3Path, int duration, String outputAacPath) {
        inputPath = inputMp3Path;
        // MediaMuxer requires API 18, so older devices get false before anything is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        mediaExtractor = new MediaExtractor();
        boolean error = false;
        try {
            mediaMuxer = new MediaMuxer(outputAacPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        } finally {
            // The return inside finally ends the method with false after releasing whatever was
            // created.
            if (error) {
                mediaExtractor.release();
                if (mediaMuxer != null) {
                    mediaMuxer.release();
                }
                return false;
            }
        }

        error = false;
        try {
            mediaExtractor.setDataSource(inputPath);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        } finally {
            if (error) {
                mediaExtractor.release();
                mediaMuxer.release();
                return false;
            }
        }

        long trackContainer = 0;
        // Only the first track whose MIME starts with audio/ is used; the break stops the search.
        for (int trackCount = 0; trackCount < mediaExtractor.getTrackCount(); trackCount++) {
            MediaFormat format = mediaExtractor.getTrackFormat(trackCount);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && !TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                mediaFormat = format;
                mediaExtractor.selectTrack(trackCount);
                trackContainer = mediaExtractor.getSampleTime();
                mediaExtractor.advance();
                // For example, samples at 0 and 26122 µs give a step of 26122. If the track has
                // one sample, getSampleTime returns -1 after advance, giving a step of 1.
                radioFrameRate = Math.abs(mediaExtractor.getSampleTime() - trackContainer);
                try {
                    newTrackId = mediaMuxer.addTrack(mediaFormat);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mediaExtractor.release();
                    mediaMuxer.release();
                    return false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaExtractor.release();
                    mediaMuxer.release();
                    return false;
                }
                // Rewinds so the sample consumed by advance() above is copied as well.
                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                break;
            }
        }

        if (mediaFormat == null) {
            mediaExtractor.release();
            mediaMuxer.release();
            return false;
        }
        mediaMuxer.start();

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo(); // buffer容器
        bufferInfo.presentationTimeUs = 0;

        // Read once and applied to every sample written.
        int sampleFlag = mediaExtractor.getSampleFlags();
        ByteBuffer byteBuf = ByteBuffer.allocate(100 * 1024);
        /*
        读到末尾时seek到开头循环读取，直到达到目标时长。
        fixInfiniteLoop打开时有两层保护：pts仍为0时读取失败直接退出；
        已经seek到开头后再次读取失败（alreadySeek）也退出，避免死循环。
        */
        boolean alreadySeek = false;
        // duration is in milliseconds and compared in microseconds using int arithmetic, so it
        // works up to about 2147483 ms. The loop exits once the timestamp reaches the target, so
        // the output can run up to one step past it.
        while (bufferInfo.presentationTimeUs < duration * 1000) {
            int readSampleBuffer = mediaExtractor.readSampleData(byteBuf, 0);
            if (readSampleBuffer == -1) {
                // A timestamp still at 0 means no sample was ever written, so the input yields
                // nothing readable.
                if (fixInfiniteLoop && bufferInfo.presentationTimeUs == 0) {
                    PLog.e(TAG, "pts = 0 and read failed!");
                    break;
                }
                if (bufferInfo.presentationTimeUs < duration * 1000) {
                    //需要seek
                    if (fixInfiniteLoop && alreadySeek) {
                        PLog.e(TAG, "already seek to start, read failed!");
                        break;
                    }
                    mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    PLog.i(TAG, "seek 0, ptsUs: " + bufferInfo.presentationTimeUs);
                    alreadySeek = true;
                }
            } else {
                bufferInfo.offset = 0;
                bufferInfo.size = readSampleBuffer;
                bufferInfo.flags = sampleFlag;
                // Incremented before writing, so the first sample is stamped at one step, not 0;
                // with a step of 23219 the samples get 23219, 46438 and so on.
                bufferInfo.presentationTimeUs += radioFrameRate;
                try {
                    mediaMuxer.writeSampleData(newTrackId, byteBuf, bufferInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaExtractor.release();
                    try {
                        mediaMuxer.release();
                    } catch (Exception releaseException) {
                        PLog.e(TAG, "muxer release failed! ", releaseException);
                    }
                    return false;
                }
                mediaExtractor.advance();
                // Cleared after each successful read so that a later end of file may rewind again.
                alreadySeek = false;
            }
        }
        mediaExtractor.release();
        // A release failure is only logged and does not fail the call.
        try {
            mediaMuxer.release();
        } catch (Exception e) {
            PLog.e(TAG, "muxer release failed! ", e);
        }
        PLog.i(TAG, "info.presentationMillTime:" + bufferInfo.presentationTimeUs / 1000);

        // find aac file is OK ?
        error = false;
        // Reopens the written file to check that the muxer produced a readable audio track.
        mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(outputAacPath);
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
            PLog.w(TAG, "concatAudio failed new audio file setDataSource failed");
        } finally {
            if (error) {
                mediaExtractor.release();
                return false;
            }
        }
        for (int trackCount = 0; trackCount < mediaExtractor.getTrackCount(); trackCount++) {
            MediaFormat format = mediaExtractor.getTrackFormat(trackCount);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && !TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                long trackDuration = format.getLong(MediaFormat.KEY_DURATION);
                if (trackDuration > 0) {
                    PLog.w(TAG, "concatAudio success->duration:" + trackDuration);
                    mediaExtractor.release();
                    return true;
                }
            }
        }
        PLog.w(TAG, "concatAudio failed");
        mediaExtractor.release();
        return false;
    }
}
