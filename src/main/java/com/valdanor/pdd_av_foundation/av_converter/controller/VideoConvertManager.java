/*
 * Compresses a video file by probing its metadata, fitting a target size and bitrate, then running
 * video and audio work in parallel into one shared muxer. convertInternal returns the input
 * untouched when no work is needed. Otherwise it opens the muxer and two extractors, starts
 * videoTask and audioTask on the I/O pool, and waits on doneLatch for both. The tasks share the
 * muxer, reporter and config. The muxer's audio-finished flag lets the video task stop the audio
 * side and tells convertInternal the run failed. Every exit after the muxer is opened releases
 * resources and reports.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.av_converter.audio.AudioMaker;
import com.valdanor.pdd_av_foundation.av_converter.audio.PDDAudioMakerParam;
import com.valdanor.pdd_av_foundation.av_converter.extra.VideoMakerExtraCallback;
import com.valdanor.pdd_av_foundation.av_converter.model.VideoCodecInfo;
import com.valdanor.pdd_av_foundation.av_converter.muxer.VideoMuxer;
import com.valdanor.pdd_av_foundation.av_converter.muxer.VideoProcessor;
import com.valdanor.pdd_av_foundation.av_converter.surface.IOutPutSurface;
import com.valdanor.pdd_av_foundation.av_converter.util.TranscodeListItem;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class VideoConvertManager {
    private final String logTag = "VideoConvertManager";
    private Context context;
    private VideoCompressConfig compressConfig;
    private long durationUs;
    private AudioMaker audioMaker;
    private PDDAudioMakerParam audioParam;
    private boolean keepAudio;
    private int startOffset = 0;
    /**
     * Clip window passed to the video processor and the audio maker; a clipDuration of zero or
     * less is replaced with the full source duration in resolveSourceVideo.
     */
    private long clipStart = 0, clipDuration = 0;
    private VideoMakerExtraCallback extraCallback;
    private String businessId;
    private IOutPutSurface outputSurface;
    private VideoMakerBuilder.VideoTranscodeInfoCallBack transcodeInfoCallback;

    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    private MediaCodec.BufferInfo bufferInfo;
    private long startTime;
    private String inputPath;
    private String outputPath;
    /**
     * Filled from metadata by resolveSourceVideo and read afterwards by the video task.
     */
    private int sourceWidth = 0, sourceHeight = 0, sourceRotation = 0, sourceBitrate;

    private VideoMaker.VideoMakerProgressListener progressListener;
    private VideoMuxer muxer;
    private VideoCompressReporter reporter;

    /**
     * One count per task: the audio task counts down in its finally block, the video task after
     * transcode returns, so await in convertInternal opens only when both are done.
     */
    private CountDownLatch doneLatch = new CountDownLatch(2);
    private TranscodeListItem transcodeItem;
    private boolean transcodeSucceeded = false;

    private Runnable videoTask = new Runnable() {
        @Override
        public void run() {
            transcodeVideo();
        }

        // Runs on a pool thread; the transcode-info callback overwrites transcodeItem with each
        // item it gets, and convertInternal later adds size and time to the last one.
        private void transcodeVideo() {
            reporter.onVideoMakeStart();
            VideoProcessor processor = new VideoProcessor();
            processor.setConfig(compressConfig, sourceWidth, sourceHeight, sourceRotation, clipStart, clipDuration, durationUs);
            processor.setOutputSurface(outputSurface);
            processor.setTranscodeInfoCallback(new VideoMakerBuilder.VideoTranscodeInfoCallBack() {
                @Override
                public void onTranscodeInfo(TranscodeListItem item) {
                    setTranscodeItem(item);
                }
            });
            // transcode returns 0 on success; a positive result is a failure, so despite its name
            // this flag is set on failure, and the muxer flag below then stops the audio task.
            transcodeSucceeded = processor.transcode(videoExtractor, muxer, progressListener, reporter) > 0;
            if (transcodeSucceeded) {
                if (muxer != null) {
                    muxer.setAudioFinished(true);
                }
            }
            doneLatch.countDown();
            reporter.onVideoMakeEnd();
        }

        private void setTranscodeItem(TranscodeListItem item) {
            transcodeItem = item;
        }
    };
    /**
     * Any exception from the audio side marks audio as finished on the muxer, which
     * convertInternal then treats as a failed run; the finally block makes sure this task always
     * takes its count off the latch.
     */
    private Runnable audioTask = new Runnable() {
        @Override
        public void run() {
            try {
                transcodeAudio();
            } catch (Exception e) {
                if (muxer != null) {
                    muxer.setAudioFinished(true);
                }
                Logger2.d(logTag, "audio compress error: " + Log.getStackTraceString(e));
                e.printStackTrace();
            } finally {
                doneLatch.countDown();
            }
        }
    };

    /**
     * Starts from the default config of VideoCompressConfig.init; the setters below adjust it
     * before convert, and resolveSourceVideo adjusts it again from the source.
     */
    public VideoConvertManager(Context context) {
        this.context = context;
        this.compressConfig = VideoCompressConfig.init();
    }

    /**
     * convertAudio sets keepAudio, which forces a conversion even when the bitrate check alone
     * would keep the source as it is.
     */
    public VideoConvertManager setAudioClip(boolean convertAudio, long audioStart, long audioDuration) {
        keepAudio = convertAudio;
        clipStart = audioStart;
        clipDuration = audioDuration;
        return this;
    }

    public VideoConvertManager setBusinessId(String bid) {
        businessId = bid;
        return this;
    }

    public VideoConvertManager setAudioParam(PDDAudioMakerParam param) {
        this.audioParam = param;
        return this;
    }

    public VideoConvertManager setHwEncodeHighProfile(boolean config) {
        compressConfig.hwEncodeHighProfile = config;
        return this;
    }

    public VideoConvertManager setExtraCallback(VideoMakerExtraCallback extraCallback) {
        this.extraCallback = extraCallback;
        return this;
    }

    public VideoConvertManager setStartOffset(int offset) {
        startOffset = offset;
        return this;
    }

    /**
     * A null size or one with a zero side leaves the current size in place; resolveSourceVideo may
     * still replace or scale these values.
     */
    public VideoConvertManager setResultSize(Size size) {
        if (size != null && size.getHeight() != 0 && size.getWidth() != 0) {
            compressConfig.resultWidth = size.getWidth();
            compressConfig.resultHeight = size.getHeight();
        }
        return this;
    }

    /**
     * Zero or negative bitrates are ignored and the default stays.
     */
    public VideoConvertManager setResultBitrate(int bitrate) {
        if (bitrate > 0) {
            compressConfig.resultBitrate = bitrate;
        }
        return this;
    }

    public VideoConvertManager setTranscodeInfoCallback(VideoMakerBuilder.VideoTranscodeInfoCallBack transcodeInfoCallBack) {
        transcodeInfoCallback = transcodeInfoCallBack;
        return this;
    }

    /**
     * Returns the output path on success, the input path when no conversion is needed, and null on
     * failure or below API 21.
     */
    public String convert(String input, String output, IOutPutSurface surface, VideoMaker.VideoMakerProgressListener listener) {
        this.outputSurface = surface;
        return convertInternal(input, output, listener);
    }

    private String convertInternal(String input, String output, VideoMaker.VideoMakerProgressListener listener) {
        // This early return happens before a reporter exists, so nothing is reported for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PLog.i(logTag, "convertVideo version < 21, return null path");
            return null;
        }
        progressListener = listener;
        startTime = System.currentTimeMillis();
        this.reporter = new VideoCompressReporter();
        reporter.setBusinessId(this.businessId);

        this.inputPath = input;
        this.outputPath = output;
        try {
            boolean needConvert = resolveSourceVideo(input);
            if (audioParam != null) {
                PLog.i(logTag, "need compress: " + needConvert + ", need audioMaker: " + audioParam.isNeedAudioMake());
                // An audio param that asks for audio making forces a conversion even if the video
                // could be kept.
                needConvert |= audioParam.isNeedAudioMake();
            }
            // Nothing to do: the source path is returned and reported as success with
            // need_transcode 0, and the muxer and extractors are never opened.
            if (!needConvert) {
                this.outputPath = input;
                reporter.setNeedTranscode(0);
                reporter.report(1);
                return input;
            }

            // Each stage sets its error code before it starts, so a later failure report carries
            // the code of the stage under way: 10001 while probing, 10002 from here through the
            // two tasks.
            reporter.setErrorCode(10002);
            initMuxer(output);
            if (!initExtractors(input)) {
                releaseResources();
                reportFailure();
                return null;
            }

            reporter.setUseNewMuxer(true);
            //启动视频和音频线程，并等待它们完成
            ThreadPool.getInstance().ioTask(ThreadBiz.Sagera, "VideoConvertManager#convertVideo#V", videoTask);
            ThreadPool.getInstance().ioTask(ThreadBiz.Sagera, "VideoConvertManager#convertVideo#A", audioTask);
            // Blocks the calling thread until both tasks have counted down.
            doneLatch.await();

            // Audio marked finished once both tasks end is treated as failure: 10003 when the
            // video transcode returned a positive result, 10004 otherwise.
            if (muxer != null && muxer.isAudioFinished()) {
                if (transcodeSucceeded) {
                    reporter.setErrorCode(10003);
                } else {
                    reporter.setErrorCode(10004);
                }
                releaseResources();
                reportFailure();
                return null;
            }
        } catch (Exception e) {
            PLog.e(logTag, "extractor||muxer error : " + e);
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                // The tasks may still be running; release once both have finished.
                ThreadPool.getInstance().ioTask(ThreadBiz.Sagera, "VideoConvertManager#convertVideo#R", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doneLatch.await();
                        } catch (InterruptedException ignored) {
                            return;
                        }
                        releaseResources();
                    }
                });
            } else {
                releaseResources();
            }
            reportFailure();
            return null;
        }
        // releaseResources returns true when stopping the muxer threw; it has then already set
        // error code 10006, and the run is reported as failed.
        if (releaseResources()) {
            reportFailure();
            return null;
        }

        PLog.i(logTag, "video convert complete duration " + (System.currentTimeMillis() - startTime)
                + " video duration: " + (float) clipDuration / 1000f);
        if (transcodeInfoCallback != null) {
            // The file size comes back as a megabyte string and is parsed to a float.
            float size = SafeFormatUtils.safeParseFloat(VideoCompressUtil.getMBFileSize(outputPath));
            // Elapsed milliseconds to seconds with two decimals: 12345 ms gives 1234.5, which
            // rounds to 1235, divided by 100 gives 12.35.
            float duration = Math.round((System.currentTimeMillis() - startTime) / 10f) / 100f;
            transcodeItem.getVideoTranscodeInfo().setVideoSize(size);
            transcodeItem.getVideoTranscodeInfo().setTranscodeProcessDuration(duration);
            transcodeInfoCallback.onTranscodeInfo(transcodeItem);
        }
        reporter.report(1);
        return this.outputPath;
    }

    /**
     * Reads rotation, size, bitrate and duration from metadata and fits the target config to the
     * source. Duration metadata is in milliseconds and is scaled to microseconds. Returns true
     * when compression is needed or keepAudio is set.
     */
    private boolean resolveSourceVideo(String input) throws IOException {
        // Check whether it needs to convert
        reporter.setErrorCode(10001);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            sourceRotation = SafeFormatUtils.safeParseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            sourceWidth = SafeFormatUtils.safeParseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            sourceHeight = SafeFormatUtils.safeParseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            sourceBitrate = SafeFormatUtils.safeParseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            durationUs = SafeFormatUtils.safeParseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;

            PLog.i(logTag, "resolveSourceVideo, " + "rotation: " + sourceRotation + ", width: " + sourceWidth + ", height: " + sourceHeight
                    + ", bitrate: " + sourceBitrate + ", durationUs: " + durationUs);
        } finally {
            retriever.release();
        }
        boolean needCompress;
        // A source within 500,000 of the target bitrate is kept at its own size and bitrate. For
        // example, a 2,000,000 target and a 2,400,000 source gives 2,400,000 <= 2,500,000, so no
        // compression is needed.
        if (sourceBitrate <= compressConfig.resultBitrate + 500000) {
            compressConfig.resultBitrate = sourceBitrate;
            compressConfig.resultWidth = sourceWidth;
            compressConfig.resultHeight = sourceHeight;
            needCompress = false;
        } else {
            // Scales by the ratio of the longer sides. A 1920x1080 source with a 960x540 target
            // gives ratio 960/1920 = 0.5, so the result is 960x540. If the source is not larger or
            // a side is 0, the source size is used.
            int srcMaxLength = Math.max(sourceWidth, sourceHeight);
            int resMaxLength = Math.max(compressConfig.resultWidth, compressConfig.resultHeight);
            if (srcMaxLength > resMaxLength && srcMaxLength != 0 && resMaxLength != 0) {
                final float ratio = (float) resMaxLength * 1.0f / (float) srcMaxLength;
                compressConfig.resultWidth = (int) ((float) sourceWidth * ratio);
                compressConfig.resultHeight = (int) ((float) sourceHeight * ratio);
            } else {
                compressConfig.resultWidth = sourceWidth;
                compressConfig.resultHeight = sourceHeight;
            }
            needCompress = true;
        }
        // Both sides are made even, as 4:2:0 video needs, so 1279 becomes 1278.
        if (compressConfig.resultWidth % 2 != 0) {
            compressConfig.resultWidth--;
        }
        if (compressConfig.resultHeight % 2 != 0) {
            compressConfig.resultHeight--;
        }
        // For 90 or 270 degree rotations the target width and height are swapped, e.g. 1280x720
        // becomes 720x1280; 0 and 180 leave them as they are.
        if (sourceRotation % 180 != 0) {
            swapResultSize();
        }
        PLog.i(logTag, "resolveSourceVideo: need compress is " + needCompress +
                " video width is " + sourceWidth + " height is " + sourceHeight + " video rotation is " + sourceRotation +
                " compress config " + JSONFormatUtils.toJson(compressConfig));

        if (clipDuration <= 0) {
            clipDuration = durationUs;
        }

        VideoCodecInfo sourceInfo = new VideoCodecInfo();
        sourceInfo.duration = (float) durationUs * 1.0f / 1000000f;
        sourceInfo.bitrate = sourceBitrate;
        sourceInfo.codecName = VideoCompressUtil.getMBFileSize(input);
        sourceInfo.resolution = sourceWidth + "X" + sourceHeight;
        sourceInfo.frameRate = sourceRotation;
        reporter.setSourceInfo(sourceInfo);
        return needCompress || keepAudio;
    }

    private void swapResultSize() {
        int width = compressConfig.resultWidth;
        compressConfig.resultWidth = compressConfig.resultHeight;
        compressConfig.resultHeight = width;
    }

    /**
     * Uses the config's resultRotation, which resolveSourceVideo does not change.
     */
    private void initMuxer(String output) throws Exception {
        muxer = new VideoMuxer(output, compressConfig.resultRotation);
        PLog.i(logTag, "initMediaMuxer");
    }

    /**
     * Separate extractors on the same file let the video and audio threads read independently. An
     * unreadable file returns false before any extractor is made. The BufferInfo built here is
     * used only by the audio side.
     */
    private boolean initExtractors(String input) throws IOException {
        File inputFile = new File(input);
        if (!inputFile.canRead()) {
            PLog.e(logTag, "inputFile error");
            return false;
        }
        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(inputFile.toString());
        audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(inputFile.toString());
        bufferInfo = new MediaCodec.BufferInfo();
        PLog.i(logTag, "initMediaExtractor");
        return true;
    }

    /**
     * Without a caller param, one is built from the clip window. With one, -1 in startPos or
     * clipDur means take the clip value, and any other value is multiplied by 1000, so 2000
     * becomes 2,000,000. An empty video path falls back to the input. The caller's param object is
     * changed in place.
     */
    private void transcodeAudio() throws Exception {
        if (audioMaker == null) {
            audioMaker = new AudioMaker(context);
        }
        if (audioParam == null) {
            audioParam = PDDAudioMakerParam.newBuilder()
                    .startPos(clipStart)
                    .clipDur(clipDuration)
                    .build();
        } else {
            if (audioParam.startPos == -1) {
                audioParam.startPos = clipStart;
            } else {
                audioParam.startPos *= 1000;
            }
            if (audioParam.clipDur == -1) {
                audioParam.clipDur = clipDuration;
            } else {
                audioParam.clipDur *= 1000;
            }
            if (TextUtils.isEmpty(audioParam.videoFilePath)) {
                audioParam.videoFilePath = inputPath;
            }
        }

        reporter.onAudioMakeStart(audioParam);
        // The audio is written into the same muxer the video task writes to.
        audioMaker.makeOrCopy(audioExtractor, bufferInfo, audioParam, muxer);
        reporter.onAudioMakeEnd();
    }


    /**
     * Releases both extractors and stops the muxer; returns true only when stopping the muxer
     * threw.
     */
    private boolean releaseResources() {
        if (videoExtractor != null) {
            videoExtractor.release();
        }
        if (audioExtractor != null) {
            audioExtractor.release();
        }
        if (muxer != null) {
            try {
                muxer.stopAndRelease();
            } catch (Exception e) {
                reporter.setErrorCode(10006);
                PLog.e(logTag, "releaseTools error " + e);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends success 0 with whatever error code the last stage set.
     */
    private void reportFailure() {
        reporter.report(0);
    }
}
