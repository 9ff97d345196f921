/*
 * Transcodes the first video track of a MediaExtractor source into an H.264 (AVC) track of a
 * VideoMuxer, trimming it to a time window and resizing it along the way. transcode finds the
 * track and builds both codecs through configureCodecs, then loops. In that loop, feedDecoderInput
 * pushes compressed samples into the decoder, handleDecodeOutput renders decoded frames through
 * the IOutPutSurface onto the encoder's input surface, and drainEncoderOutput writes encoded
 * samples to the muxer. The codecs share one BufferInfo and coordinate through the end-of-stream
 * and pending flags held in fields. setConfig and setTranscodeInfoCallback are read during
 * transcode, so both must be called before it.
 */
package com.valdanor.pdd_av_foundation.av_converter.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoCompressConfig;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoCompressReporter;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoMaker;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoMakerBuilder;
import com.valdanor.pdd_av_foundation.av_converter.surface.EncoderInputSurface;
import com.valdanor.pdd_av_foundation.av_converter.surface.IOutPutSurface;
import com.valdanor.pdd_av_foundation.av_converter.surface.OutputSurface;
import com.valdanor.pdd_av_foundation.av_converter.util.TranscodeListItem;
import com.valdanor.pdd_av_foundation.av_converter.util.VideoTranscodeInfo;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频处理部分的实际执行类，包含对视频轨道的编解码操作
 */
public class VideoProcessor {
    private VideoCompressConfig compressConfig;

    /**
     * Index of the source video track in the extractor; it stays -1 when findVideoTrack finds
     * none.
     */
    private int videoTrackIndex = -1;

    /**
     * Set from the flags of each encoder output buffer; once true, the main loop in transcode
     * stops.
     */
    private boolean encodeEndOfStream = false;
    /**
     * Set once the decoder has been sent an end-of-stream input buffer, after which
     * feedDecoderInput is no longer called.
     */
    private boolean decodeEndOfStream = false;
    /**
     * Timestamp of the track's first sample, read before seeking; startOffsetUs and the trim
     * window are measured from it.
     */
    private long startTimeUs;

    /**
     * Despite its name, this wraps the encoder's input surface: frames drawn here are what the
     * encoder compresses.
     */
    private EncoderInputSurface outputSurface;
    /**
     * The decoder renders into this surface, which then draws each frame onto outputSurface.
     */
    private IOutPutSurface inputSurface;

    private final int baseIndex = 0;

    /**
     * 解码器是否可能还有待处理的输出
     */
    private boolean decodeOutputPending;
    /**
     * 编码器是否可能还有待处理的输出
     */
    private boolean encodeOutputPending;

    /**
     * 需要裁剪的起始time stamp
     */
    private long startOffsetUs = 0;
    /**
     * Only used for progress when progressFixEnabled is false.
     */
    private long totalDurationUs;
    /**
     * Length of the kept window; an input sample at or beyond startTimeUs + startOffsetUs +
     * trimDurationUs ends the decoder input.
     */
    private long trimDurationUs = 0;

    /**
     * 解码相关
     */
    private MediaCodec.BufferInfo bufferInfo;
    private MediaExtractor extractor;
    private MediaCodec decoder;

    /**
     * 编码相关
     */
    private MediaCodec encoder;

    /**
     * 工具类
     */
    private VideoMuxer muxer;
    private VideoMakerBuilder.VideoTranscodeInfoCallBack transcodeInfoCallback;

    /**
     * muxer添加轨道的标识
     */
    private int muxerTrackIndex = -1;

    /**
     * Chooses the progress formula in handleDecodeOutput: true measures progress through the trim
     * window, false through totalDurationUs.
     */
    private boolean progressFixEnabled = AbTestManager.getAbTest().isFlowControl("ab_fix_converter_progress_631", true);

    private int paddingX = 0;
    private int paddingY = 0;

    private int rotation = 0;

    /**
     * 设置视频压缩配置信息
     *
     * @param config 配置类
     */
    public void setConfig(VideoCompressConfig config, int paddingX, int paddingY, int rotation,
                          long startOffsetUs, long trimDurationUs, long totalDurationUs) {
        // These values are read later by configureCodecs, the transcode loop and
        // notifyTranscodeInfo.
        this.compressConfig = config;
        this.startOffsetUs = startOffsetUs;
        this.trimDurationUs = trimDurationUs;
        this.totalDurationUs = totalDurationUs;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.rotation = rotation;
    }

    public void setOutputSurface(IOutPutSurface surface) {
        // Optional: if left null, configureCodecs creates an OutputSurface using the configured
        // scale type.
        this.inputSurface = surface;
    }

    public void setTranscodeInfoCallback(VideoMakerBuilder.VideoTranscodeInfoCallBack callback) {
        this.transcodeInfoCallback = callback;
    }

    /**
     * 视频编码过程 0 表示成功；1 表示编解码失败或未找到视频轨道；2 表示 init 阶段失败；3 表示release 阶段失败
     */
    public int transcode(MediaExtractor extractor, VideoMuxer muxer, VideoMaker.VideoMakerProgressListener
            videoMakerProgressListener, VideoCompressReporter reporter) {
        int result = 0;
        this.muxer = muxer;
        this.extractor = extractor;

        // A missing video track returns 1 before any codec exists, so nothing needs releasing.
        videoTrackIndex = findVideoTrack(extractor);
        if (videoTrackIndex < 0) {
            return 1;
        }
        // One BufferInfo serves both decoder and encoder dequeues; each caller reads it right
        // after its own dequeue, before the other codec overwrites it.
        bufferInfo = new MediaCodec.BufferInfo();

        try {
            configureCodecs();
        } catch (Throwable e) {
            e.printStackTrace();
            PLog.e("VideoProcessor", "encode||decode init error : %s", SafeCollections.getMessage(e));
            try {
                // Tears down whatever configureCodecs created before it threw; a failure here is
                // only logged and the result stays 2.
                release();
            } catch (Exception re) {
                PLog.e("VideoProcessor", "release failed! " + SafeCollections.getMessage(re));
            }
            return 2;
        }

        if (videoTrackIndex >= 0) {
            try {
                // Runs until the encoder emits its end-of-stream buffer or the muxer reports the
                // audio side finished.
                while (!encodeEndOfStream && !muxer.isAudioFinished()) {
                    //喂数据给解码器
                    if (!decodeEndOfStream) {
                        feedDecoderInput();
                    }

                    //解码器输出数据给编码器
                    decodeOutputPending = true;
                    encodeOutputPending = true;
                    // Encoder output is drained first, and a decoder frame is pulled only when the
                    // encoder has nothing ready. By the time handleDecodeOutput runs,
                    // encodeOutputPending is already false, so the loop ends as soon as the
                    // decoder reports no output or end of stream.
                    while (decodeOutputPending || encodeOutputPending) {
                        //取出编码器输出并写入muxer
                        if (!drainEncoderOutput()) {
                            //获取经过解码后的视频数据
                            handleDecodeOutput(videoMakerProgressListener);
                        }
                    }
                }
                // Reached only when the loop ends without an exception.
                notifyTranscodeInfo();
            } catch (Throwable e) {
                PLog.e("VideoProcessor", "encode||decode error : %s", SafeCollections.getMessage(e));
                e.printStackTrace();
                reporter.setErrorCode(10003);
                result = 1;
            }
        } else {
            result = 1;
        }
        //执行资源释放的操作
        try {
            // Runs after both success and failure; a release error replaces whatever result was
            // set with 3.
            release();
        } catch (Exception e) {
            PLog.e("VideoProcessor", "release failed! " + SafeCollections.getMessage(e));
            result = 3;
            reporter.setErrorCode(10003);
        }
        return result;
    }

    /**
     * 将通过decode解码之后的结果输出
     */
    private void handleDecodeOutput(VideoMaker.VideoMakerProgressListener videoMakerProgressListener) {
        // A timeout of 0 makes this a non-blocking poll.
        int decoderOutputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        //当前无可用buffer
        if (decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Nothing is decoded yet; clearing the flag lets transcode go back to feeding input.
            decodeOutputPending = false;
        } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            PLog.i("VideoProcessor", "handleDecodeOutput : MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
        } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            PLog.i("VideoProcessor", "handleDecodeOutput : MediaCodec.INFO_OUTPUT_FORMAT_CHANGED newFormat:" + decoder.getOutputFormat());
        } else if (decoderOutputBufferIndex < 0) {
            throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderOutputBufferIndex);
        } else {
            //释放输出buffer，有数据时渲染到surface
            boolean decodeOk = bufferInfo.size != 0;
            // Passing true sends the frame to the decoder's surface. If awaitNewImage then throws
            // a RuntimeException, the frame is logged and not drawn.
            decoder.releaseOutputBuffer(decoderOutputBufferIndex, decodeOk);

            if (decodeOk) {
                boolean doRender = false;
                try {
                    inputSurface.awaitNewImage();
                    doRender = true;
                } catch (RuntimeException e) {
                    PLog.e("VideoProcessor", "handleDecodeOutput error : %s", e.getMessage());
                }

                if (doRender) {
                    //将纹理渲染到Encode的Surface上
                    if (!progressFixEnabled && (videoMakerProgressListener != null)) {
                        // Formula used when the flag is off: the absolute timestamp over the total
                        // duration, so 3,000,000 of 12,000,000 us gives 25.
                        videoMakerProgressListener.onProgress((float) bufferInfo.presentationTimeUs / totalDurationUs * 100);
                    }
                    long presentationTimeUs = bufferInfo.presentationTimeUs;
                    //裁剪处理,对于时间在剪切范围内的内容进行encode处理
                    if ((presentationTimeUs >= startTimeUs + startOffsetUs)) {
                        if (progressFixEnabled && (videoMakerProgressListener != null)) {
                            // Progress within the window: with startTimeUs 0, startOffsetUs
                            // 2,000,000 and trimDurationUs 10,000,000, a frame at 7,000,000 us
                            // gives (7,000,000 - 2,000,000) / 10,000,000 * 100 = 50.
                            videoMakerProgressListener.onProgress((float) (presentationTimeUs - (startTimeUs + startOffsetUs)) / trimDurationUs * 100);
                        }
                        inputSurface.drawImage(false);

                        // The source timestamp is kept unshifted and multiplied by 1000 to convert
                        // microseconds to nanoseconds.
                        outputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
                        outputSurface.swapBuffers();
                    }
                }
            }
            //判断是否为最后一个buffer信息
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decodeOutputPending = false;
                encoder.signalEndOfInputStream();
            }
        }
    }

    /**
     * 对使用的资源进行释放
     */
    private void release() {
        PLog.i("VideoProcessor", "release");
        //释放Surface
        if (inputSurface != null) {
            inputSurface.release();
        }

        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }

        //释放Decode和Encode
        if (decoder != null) {
            // An exception from stop or release propagates to the caller, which logs it.
            decoder.stop();
            decoder.release();
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
        }

        if (extractor != null) {
            // The extractor is only unselected here, not released.
            extractor.unselectTrack(videoTrackIndex);
        }

    }

    /**
     * 视频从原始数据输入到Decoder中
     */
    private void feedDecoderInput() throws IllegalStateException {
        // feed decoder with compressed data
        int trackIndex = extractor.getSampleTrackIndex();
        // Only samples of the selected video track are fed; for any other non-negative track
        // index, this call does nothing.
        if (trackIndex == videoTrackIndex) {
            // Non-blocking; a negative index just means no free input buffer this round, which is
            // logged.
            int inputBufIndex = decoder.dequeueInputBuffer(0);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = decoder.getInputBuffer(inputBufIndex);
                if (null == inputBuf) {
                    throw new RuntimeException("encoderOutputBuffer inputBuf was null");
                }
                int chunkSize = extractor.readSampleData(inputBuf, 0);
                // Time relative to the trim start. With startTimeUs 0, startOffsetUs 1,000,000 and
                // trimDurationUs 5,000,000, a sample at 6,500,000 us gives 5,500,000, which is not
                // below 5,000,000, so end of stream is queued instead.
                long presentationTimeUs = extractor.getSampleTime() - startTimeUs - startOffsetUs;
                if (chunkSize >= 0 && presentationTimeUs < trimDurationUs) {
                    // The absolute sample time is queued, so decoded frames carry source
                    // timestamps that handleDecodeOutput compares with startTimeUs +
                    // startOffsetUs.
                    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                            extractor.getSampleTime(), 0);
                    extractor.advance();
                } else {
                    // An empty buffer flagged as end of stream; this branch is also taken when
                    // readSampleData returns a negative size.
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    decodeEndOfStream = true;
                }
            } else {
                PLog.d("VideoProcessor", "dequeneInputBuffer " + inputBufIndex);
            }
        } else if (trackIndex == -1) {
            int inputBufIndex = decoder.dequeueInputBuffer(0);
            if (inputBufIndex >= 0) {
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                decodeEndOfStream = true;
            } else {
                PLog.d("VideoProcessor", "index is -1 dequeneInputBuffer " + inputBufIndex);
            }
        }
    }

    /**
     * 初始化编码/解码 执行操作，可能会抛出异常
     */
    private void configureCodecs() throws IOException {
        // The track must be selected before getSampleTime can return its first timestamp.
        extractor.selectTrack(videoTrackIndex);
        startTimeUs = extractor.getSampleTime();
        // Seeks to the sync frame at or before the trim start so decoding begins from a key frame.
        extractor.seekTo(startTimeUs + startOffsetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        MediaFormat decodeInputFormat = extractor.getTrackFormat(videoTrackIndex);

        //初始化encoder
        MediaFormat outputVideoFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, compressConfig.resultWidth, compressConfig.resultHeight);

        //CodecCapabilities.COLOR_FormatSurface == 2130708361
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, compressConfig.resultBitrate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, compressConfig.resultKeyFrameRate);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, compressConfig.resultKeyIFrameInterval);
        outputVideoFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outputVideoFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        }

        Logger2.info("VideoProcessor", "output format before " + outputVideoFormat);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        Logger2.info("VideoProcessor", "init encoder success");
        // MediaCodec requires createInputSurface after configure and before start, so these steps
        // must keep this order.
        encoder.configure(outputVideoFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        Logger2.info("VideoProcessor", "configure encoder success");
        outputSurface = new EncoderInputSurface(encoder.createInputSurface());
        outputSurface.makeCurrent();
        encoder.start();
        Logger2.info("VideoProcessor", "start encoder success");

        //初始化decoder,分配OutputSurface
        decoder = MediaCodec.createDecoderByType(decodeInputFormat.getString(MediaFormat.KEY_MIME));
        Logger2.info("VideoProcessor", "init decoder success");

        // A surface supplied through setOutputSurface is used as is; otherwise one is created from
        // resultScaleType.
        if (inputSurface == null) {
            inputSurface = new OutputSurface(compressConfig.resultScaleType);
        }

        inputSurface.setSize(compressConfig.resultWidth, compressConfig.resultHeight, paddingX, paddingY, rotation);

        // Decoded frames go to this surface rather than to byte buffers, which is why
        // handleDecodeOutput releases them with render set.
        decoder.configure(decodeInputFormat, inputSurface.getSurface(), null, 0);
        Logger2.info("VideoProcessor", "configure decoder success");
        decoder.start();
        Logger2.info("VideoProcessor", "start decoder success");
    }

    /**
     * 将encode编码出来的frame添加到muxer中
     */
    private boolean drainEncoderOutput() throws Exception {
        // Shares bufferInfo with the decoder; its fields stay valid only until the next dequeue on
        // either codec.
        int encoderOutputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
        if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Returning false lets transcode pull one decoder frame in this round.
            encodeOutputPending = false;
            return false;
        }
        if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            PLog.i("VideoProcessor", "handleEncodeOutput : MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
            return true;
        }
        if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            //向muxer添加video轨道
            MediaFormat newFormat = encoder.getOutputFormat();
            Logger2.info("VideoProcessor", "output format after " + newFormat);
            if (muxerTrackIndex == -1) {
                // Adds the track only on the first format change; if codec config data below
                // already added it, this step is skipped.
                muxerTrackIndex = muxer.addTrack(newFormat, false);
            }
            return true;
        } else if (encoderOutputBufferIndex < 0) {
            throw new RuntimeException("unexpected result from encoder.dequeueOutputBuffer: " + encoderOutputBufferIndex);
        }
        ByteBuffer encoderOutputBuffer = encoder.getOutputBuffer(encoderOutputBufferIndex);
        if (null == encoderOutputBuffer) {
            throw new RuntimeException("encoderOutputBuffer " + encoderOutputBufferIndex + " was null");
        }

        // Buffers of size 0 or 1 are neither written nor parsed, but they are still checked for
        // end of stream and released.
        if (bufferInfo.size > 1) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                if (!muxer.isMuxerStarted()) {
                    //muxer尚未启动时等待其启动
                    muxer.awaitMuxerStart();
                }
                // Only regular encoded frames are written; codec config buffers never become
                // samples.
                muxer.writeSampleData(muxerTrackIndex, encoderOutputBuffer, bufferInfo);
            } else if (muxerTrackIndex == -1) {
                //从编码器输出的配置数据中拆分出csd-0和csd-1
                byte[] csd = new byte[bufferInfo.size];
                encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                encoderOutputBuffer.position(bufferInfo.offset);
                encoderOutputBuffer.get(csd);
                //数据内容含有 0 0 0 1的标记
                ByteBuffer csdNal0 = null;
                ByteBuffer csdNal1 = null;

                // Scans backward for the last 00 00 00 01 start code, stopping at index 4 so the
                // first part is never empty. A 30-byte buffer with a start code at bytes 20..23
                // gives index 23: csd-0 holds bytes 0..19 and csd-1 holds bytes 20..29, start code
                // included.
                int index = bufferInfo.size - 1;
                while (index >= 0 && index > 3) {
                    if (csd[index] == 1 && csd[index - 1] == 0
                            && csd[index - 2] == 0 && csd[index - 3] == 0) {
                        csdNal0 = ByteBuffer.allocate(index - 3);
                        csdNal1 = ByteBuffer.allocate(bufferInfo.size - (index - 3));
                        csdNal0.put(csd, 0, index - 3).position(0);
                        csdNal1.put(csd, index - 3,
                                bufferInfo.size - (index - 3)).position(0);
                        break;
                    }
                    index -= 1;
                }

                MediaFormat outputVideoFormat =
                        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, compressConfig.resultWidth, compressConfig.resultHeight);

                //添加文件头部信息
                if (csdNal0 != null) {
                    outputVideoFormat.setByteBuffer("csd-0", csdNal0);
                    outputVideoFormat.setByteBuffer("csd-1", csdNal1);
                }

                Logger2.info("VideoProcessor", "output format after " + outputVideoFormat);
                muxerTrackIndex = muxer.addTrack(outputVideoFormat, false);
            }
        }
        // Every output buffer that reaches this point updates the flag; the buffer carrying end of
        // stream stops the main loop.
        encodeEndOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // false because the encoder was configured without an output surface.
        encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);

        // Always true here, since INFO_TRY_AGAIN_LATER returned earlier, so the caller drains
        // again.
        return encoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    /**
     * 返回视频的track index
     */
    private int findVideoTrack(MediaExtractor extractor) {
        // Returns the first track whose MIME type starts with "video/", or -1 when none does; any
        // later video tracks are ignored.
        int trackCount = extractor.getTrackCount();
        // Select the first video track we find, ignore the rest.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }

    private void notifyTranscodeInfo() {
        TranscodeListItem item = new TranscodeListItem();
        VideoTranscodeInfo videoTranscodeInfo = new VideoTranscodeInfo();
        videoTranscodeInfo.setVideoResolution(compressConfig.resultWidth + "X" + compressConfig.resultHeight);
        // Bitrate divided by 1024 and rounded to two decimals: 2,000,000 / 10.24 = 195,312.5,
        // which rounds to 195,313, then / 100 gives 1953.13.
        videoTranscodeInfo.setVideoBitrate((float) Math.round(compressConfig.resultBitrate / 10.24f) / 100);
        videoTranscodeInfo.setVideoFps(compressConfig.resultKeyFrameRate);
        // Trim length in seconds to two decimals: 12,345,678 us / 10,000 = 1234.5678, which rounds
        // to 1235, then / 100 gives 12.35.
        videoTranscodeInfo.setVideoDuration((float) Math.round(((trimDurationUs / 10000f))) / 100);

        //不含b帧，非hevc编码
        videoTranscodeInfo.setIsHevc(0);
        videoTranscodeInfo.setHasBFrame(0);

        videoTranscodeInfo.setEncodeType(0);
        videoTranscodeInfo.setProfile("1");

        item.setVideoTranscodeInfo(videoTranscodeInfo);

        // Called without a null check; an exception here is caught in transcode and gives result
        // 1.
        transcodeInfoCallback.onTranscodeInfo(item);
    }
}
