/*
 * Decodes the selected audio track of a MediaExtractor through a MediaCodec and writes raw PCM to
 * a file. Each decoded chunk is resampled when the decoder output differs from the requested
 * format. decodeToPcm runs a synchronous codec loop: it feeds compressed samples until input
 * end-of-stream, drains output buffers until output end-of-stream, and sends each chunk either to
 * writeBytes or to resample. With a non-zero duration it also stops at the end time and, if the
 * source is shorter, extends the file with writeFileRepeated. Resampler state and resultCode live
 * in fields across these calls, and PDDAudioConverter creates a new instance for each conversion.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dratalix.audio.audioenginesdk.AEAudioResampler;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCCodec.AudioFormat;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PcmDecodeTask {

    /**
     * Created lazily by the first resample call and recreated there when the source rate or
     * channel count changes.
     */
    AEAudioResampler resampler = null;
    /**
     * Built from srcAudioFormat when decodeToPcm starts and rebuilt on every decoder output format
     * change, so resample always sees the current decoder output.
     */
    AudioFormat srcCodec;
    AudioFormat dstCodec = null;
    /**
     * Starts as SUCC; error paths overwrite it and nothing sets it back, so one earlier error
     * decides the final result.
     */
    private int resultCode = PDDAudioConverter.ConverResult.SUCC;
    private boolean needResample = true;
    /**
     * Input and output scratch buffers sized for one decoded chunk, reused while the chunk's
     * sample count and sample format stay the same.
     */
    byte[] resampleInBuffer;
    /**
     * Counts writes to the stream, not audio samples; it is only logged.
     */
    int pcmSampleCount = 0;
    /**
     * Cache keys compared on each call to decide whether the scratch buffers must be rebuilt.
     */
    private int lastSampleCount = 0;
    private AudioFormat.SampleFormat lastSrcInfo;
    private int resampleInBufferSize;
    byte[] resampleOutBuffer;
    private final static String TAG = "TronAudioConverter";

    /**
     * Resamples one decoded chunk into the stream. The resampler and dstCodec are created on the
     * first call. ERROR_RESAMPLE (library not loaded, or an invalid format) makes decodeToPcm
     * stop decoding at once.
     */
    private int resample(byte[] pcmData, PDDAudioFormat dstAudioFormat, BufferedOutputStream bufferedOutputStream) throws Exception {
        if (resampler == null) {
            Logger2.i(TAG, "resample: AEAudioResampler");
            // When loading fails, resampler stays null and every call returns ERROR_RESAMPLE.
            boolean loadResam = AudioEngineAPI.loadLibrariesOnce(null);
            if (loadResam) {
                resampler = new AEAudioResampler(srcCodec.getSampleRate(), srcCodec.getChannelLayout().getChannelCount(),
                        dstAudioFormat.sampleRate, dstAudioFormat.channelCount);
            }
        }
        if (resampler == null) {
            resultCode = PDDAudioConverter.ConverResult.ERROR_RESAMPLE;
            Logger2.e(TAG, "resample error: tron resampler null ");
            return resultCode;
        }
        // dstCodec is built once from the requested format, so its validity is checked on the
        // first call only.
        if (dstCodec == null) {
            dstCodec = new AudioFormat(dstAudioFormat.channelCount, dstAudioFormat.getByteNum(), dstAudioFormat.sampleRate);
            if (!srcCodec.isValid() || !dstCodec.isValid()) {
                needResample = false;
                resultCode = PDDAudioConverter.ConverResult.ERROR_RESAMPLE;
                Logger2.e(TAG, "resample error: srcAudioCodec isResampleSupport " + srcCodec.isValid() + "dstAudioCodec isResampleSupport " + dstCodec.isValid());
                return resultCode;
            }
            needResample = true;
        }

        // 输入pcm
        int realSampleCount = AudioFormat.getSampleCount(pcmData.length, srcCodec.getSampleFormat(), srcCodec.getChannelLayout());
        boolean isCodecChanged = false;

        // decodeToPcm rebuilds srcCodec when the decoder changes its output format; a new rate or
        // channel count needs a new resampler, and isCodecChanged then forces the buffers to be
        // resized.
        if (resampler != null && (srcCodec.getSampleRate() != resampler._orgSamplerate
                || srcCodec.getChannelLayout().getChannelCount() != resampler._orgChannel)) {
            // config changed, setup a new one
            Logger2.i(TAG, "resampler param changed, setup a new one");
            resampler.releaseResampler();
            resampler = new AEAudioResampler(srcCodec.getSampleRate(), srcCodec.getChannelLayout().getChannelCount(), dstAudioFormat.sampleRate, dstAudioFormat.channelCount);
            isCodecChanged = true;
        }

        // Buffers are rebuilt on the first call, after a resampler change, or when the chunk's
        // sample count or sample format differs from the previous chunk; the output size uses the
        // target format with the same sample count.
        if (isCodecChanged || resampleInBuffer == null
                || resampleOutBuffer == null
                || realSampleCount != lastSampleCount
                || srcCodec.getSampleFormat() != lastSrcInfo) {
            lastSampleCount = realSampleCount;
            lastSrcInfo = srcCodec.getSampleFormat();
            int inSize = AudioFormat.getBufferSize(srcCodec.getSampleFormat(), srcCodec.getChannelLayout(), realSampleCount);
            int outSize = AudioFormat.getBufferSize(dstCodec.getSampleFormat(), dstCodec.getChannelLayout(), realSampleCount);
            Logger2.i(TAG, "fill buffer, sample count: " + realSampleCount + ". in size: " + inSize + ", out size: " + outSize);
            // An existing array of the right size is zeroed and reused instead of allocating a new
            // one for each chunk.
            if (resampleInBuffer != null && inSize == resampleInBufferSize) {
                Arrays.fill(resampleInBuffer, (byte) 0);
            } else {
                resampleInBufferSize = inSize;
                resampleInBuffer = new byte[resampleInBufferSize];
            }
            if (resampleOutBuffer != null && resampleOutBuffer.length == outSize) {
                Arrays.fill(resampleOutBuffer, (byte) 0);
            } else {
                resampleOutBuffer = new byte[outSize];
            }
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pcmData);
        // The chunk is read in pieces of resampleInBufferSize bytes, and process is always given
        // the full buffer size; when getBufferSize maps the count back to the chunk length, one
        // pass covers the chunk.
        while (byteArrayInputStream.read(resampleInBuffer, 0, resampleInBufferSize) > 0) {
            if (null == resampler) {
                return -1;
            }
            // The value returned by process is used below as the number of bytes to write from
            // resampleOutBuffer.
            int samples = resampler.process(
                    ByteBuffer.wrap(resampleInBuffer),
                    resampleInBufferSize,
                    ByteBuffer.wrap(resampleOutBuffer),
                    resampleOutBuffer.length);

            try {
                pcmSampleCount++;// 写入次数计数
                bufferedOutputStream.write(resampleOutBuffer, 0, samples);
            } catch (Exception e) {
                Logger2.e(TAG, "OutputStream write byteArray exception: " + e);
                // Rethrown so that the catch in decodeToPcm records ERROR_COMMON for the failed
                // write.
                throw e;
            }
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
            Logger2.e(TAG, "OutputStream write byteArray exception: " + e);
        }
        return resultCode;
    }

    public int decodeToPcm(MediaExtractor mediaExtractor, MediaCodec mediaDecode, String dstFile, PDDAudioFormat srcAudioFormat, PDDAudioFormat dstAudioFormat, long startTime, long duration) {
        Logger2.i(TAG, "decodeToPcmDataNew begin");
        // A target bit width of 0 defaults to 16, so getByteNum gives a usable size when the
        // target codec is built.
        if (dstAudioFormat != null && dstAudioFormat.bitWidth == 0) {
            dstAudioFormat.bitWidth = 16;
            Logger2.i(TAG, "decodeToPcmDataNew reset bit width");
        }
        // Length of the trim window; for example, start 2000 and duration 10000 give 8000,
        // compared below with differences between extractor sample times.
        long timeDuration = duration - startTime;
        long audioDuration = srcAudioFormat.duration;

        // Short dequeue timeouts keep the loop moving between the input and output sides without
        // blocking on either.
        final long kTimeOutUs = 100;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        long readAudioSampleTime = 0;
        BufferedOutputStream bufferedOutputStream = null;

        // The output format is read before start to seed bit width, rate and channels;
        // INFO_OUTPUT_FORMAT_CHANGED updates them again later.
        MediaFormat format = mediaDecode.getOutputFormat();
        srcAudioFormat.bitWidth = PDDAudioFormat.parseBitDepth(format, srcAudioFormat.bitWidth);
        PDDAudioConverter.updateFormatVal(srcAudioFormat, format);

        Logger2.d(TAG, "getDecodedDataNew bitWidth: " + srcAudioFormat.bitWidth);

        // Holds the decision for the latest chunk and decides, after the loop, whether
        // srcAudioFormat is rewritten to the target format.
        boolean needResample = false;
        mediaDecode.start();
        ByteBuffer[] codecInputBuffers = mediaDecode.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mediaDecode.getOutputBuffers();
        bufferedOutputStream = PDDAudioConverter.getBufferedOutputStreamFromFile(dstFile);
        // A non-zero duration turns on trimming at the end time and the repeat-fill at the end.
        boolean isPDDAudioConvert = (duration != 0);
        int sampleSize = 0;
        // Time of the first sample before anything is read, used as the base for elapsed time.
        long sampleTime = mediaExtractor.getSampleTime();// pts


        srcCodec = new AudioFormat(srcAudioFormat.channelCount, srcAudioFormat.getByteNum(), srcAudioFormat.sampleRate);
        decodeLoop:
        while (!sawOutputEOS) {

            if (!sawInputEOS) {
                try {
                    final int inputBufIndex = mediaDecode.dequeueInputBuffer(kTimeOutUs);
                    if (inputBufIndex >= 0) {
                        final ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        int track = sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
                        // 裁剪时，数据读完或已到裁剪结束时间都视为输入结束
                        if (isPDDAudioConvert) {
                            long pdtDuration = mediaExtractor.getSampleTime() - sampleTime;
                            // Input ends when no data is left, or when the elapsed time passes the
                            // source duration or the window; e.g. base 0 and window 8000 stop at a
                            // sample at 8023, which is not queued.
                            if (track < 0 || pdtDuration > srcAudioFormat.duration || pdtDuration > timeDuration) {
                                sawInputEOS = true;
                            } else {
                                readAudioSampleTime = mediaExtractor.getSampleTime();
                            }
                        } else {
                            if (sampleSize < 0) {
                                Logger2.i(TAG, "saw input EOS.");
                                sawInputEOS = true;
                            } else {
                                readAudioSampleTime = mediaExtractor.getSampleTime();
                            }
                        }

                        if (sawInputEOS) {
                            // An empty buffer with the end-of-stream flag lets the decoder flush
                            // and later report output end-of-stream.
                            mediaDecode.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            mediaDecode.queueInputBuffer(inputBufIndex, 0, sampleSize, readAudioSampleTime, 0);
                        }
                        // The extractor advances only after a real sample was queued.
                        if (!sawInputEOS) {
                            mediaExtractor.advance();
                        }
                    }
                } catch (Exception e) {
                    resultCode = PDDAudioConverter.ConverResult.ERROR_COMMON;
                    Logger2.e(TAG, "getDecodeData exception " + e);
                    e.printStackTrace();
                    // Decoding stops here, since a failing read or queue would repeat on every
                    // round without reaching output EOS.
                    break decodeLoop;
                }

            }
            try {
                int outputBufIndex = mediaDecode.dequeueOutputBuffer(info, kTimeOutUs);

                switch (outputBufIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                        format = mediaDecode.getOutputFormat();
                        PDDAudioConverter.updateFormatVal(srcAudioFormat, format);
                        srcAudioFormat.bitWidth = PDDAudioFormat.parseBitDepth(format, srcAudioFormat.bitWidth);

                        // A bit width the format does not report falls back to 16 before srcCodec
                        // is rebuilt.
                        if (srcAudioFormat.bitWidth == 0) {
                            srcAudioFormat.bitWidth = 16;
                        }

                        srcCodec = new AudioFormat(srcAudioFormat.channelCount, srcAudioFormat.getByteNum(), srcAudioFormat.sampleRate);
                        Logger2.i(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " +
                                "[PDDAudioDecoder]output format has changed to " + mediaDecode.getOutputFormat() + " now audioFormat: " + srcAudioFormat);
                    }
                    break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        codecOutputBuffers = mediaDecode.getOutputBuffers();
                        Logger2.e(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [PDDAudioDecoder]output buffers have changed.");
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default: {
                        // Any other negative status is ignored and the loop polls again.
                        if (outputBufIndex < 0) {
                            break;
                        }
                        final ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];
                        // The chunk is copied so the codec buffer can be returned right away;
                        // later steps use only this copy.
                        final byte[] chunk = new byte[info.size];
                        outBuf.get(chunk); // Read the buffer all at once
                        outBuf.clear();

                        mediaDecode.releaseOutputBuffer(outputBufIndex, false);

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // The loop ends once this last chunk has been handled.
                            sawOutputEOS = true;
                        }

                        if (chunk.length > 0 && bufferedOutputStream != null) {
                            // Before startTime the chunk is dropped, and continue also skips the
                            // end-time check; readAudioSampleTime is the time of the last queued
                            // input sample, not of this chunk.
                            if (readAudioSampleTime < startTime) continue;

                            try {
                                if (dstAudioFormat != null) {
                                    // Decided again for every chunk, so a format change during
                                    // decoding can switch between a direct write and resampling.
                                    needResample = !srcAudioFormat.equals(dstAudioFormat);

                                    if (needResample) {//判断重采样
                                        int ret = resample(chunk, dstAudioFormat, bufferedOutputStream);
                                        if (ret != PDDAudioConverter.ConverResult.SUCC) {
                                            Logger2.e(TAG, "resample error srcAudioFormat: " + srcAudioFormat + " dstAudioFormat:" + dstAudioFormat);
                                            resultCode = ret;
                                            // A resample failure stops decoding at once, with
                                            // resultCode carrying the resample error.
                                            break decodeLoop;
                                        }
                                    } else {
                                        writeBytes(bufferedOutputStream, chunk);
                                    }
                                } else {
                                    writeBytes(bufferedOutputStream, chunk);
                                }
                            } catch (Exception e) {
                                resultCode = PDDAudioConverter.ConverResult.ERROR_COMMON;
                                Logger2.e(TAG, "getDecodeData exception " + e);
                                e.printStackTrace();
                                // This break leaves only the switch, so decoding goes on with
                                // resultCode set to ERROR_COMMON.
                                break;
                            }
                        }

                        // Output side of the trim: stops once the last queued sample lies past
                        // duration.
                        if (readAudioSampleTime > duration && isPDDAudioConvert) {
                            break decodeLoop;
                        }
                    }
                }
            } catch (Exception e) {
                // The error is recorded and the loop goes on with the next round.
                resultCode = PDDAudioConverter.ConverResult.ERROR_COMMON;
                Logger2.e(TAG, "getDecodeData exception " + e);
                e.printStackTrace();
            }
        }
        if (isPDDAudioConvert) {
            // A source shorter than the window is repeated in the file until it covers the window.
            if (audioDuration < timeDuration) {
                writeFileRepeated(dstFile, bufferedOutputStream, audioDuration, timeDuration);
            }
        }
        Logger2.i(TAG, "Loop out pcmSampleCount: " + pcmSampleCount);
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                Logger2.e(TAG, "Close bufferedOutputStream exception: " + e);
            }
        }
        if (needResample) {
            // The PDDAudioFormat passed in is rewritten to describe the format actually written,
            // when the last chunk was resampled.
            srcAudioFormat.bitWidth = dstAudioFormat.bitWidth;
            srcAudioFormat.channelCount = dstAudioFormat.channelCount;
            srcAudioFormat.sampleRate = dstAudioFormat.sampleRate;
        }
        if (resampler != null) {
            resampler.releaseResampler();
        }

        // The task owns the codec and extractor handed to it and stops and releases both here.
        mediaDecode.stop();
        mediaDecode.release();
        mediaExtractor.release();
        Logger2.i(TAG, "decodeToPcmData end");

        return resultCode;
    }

    /**
     * Errors are recorded in resultCode but not rethrown, so decoding continues.
     */
    private void writeBytes(BufferedOutputStream bufferedOutputStream, byte[] chunk) {
        try {
            pcmSampleCount++;
            bufferedOutputStream.write(chunk);
        } catch (Exception e) {
            resultCode = PDDAudioConverter.ConverResult.ERROR_COMMON;
            Logger2.e(TAG, "OutputStream write byteArray exception: " + e);
        }
    }

    private void writeFileRepeated(String dstFile, BufferedOutputStream bufferedOutputStream, long audioDuration, long realTimeDuration) {
        // 全程循环
        File file = new File(dstFile);
        if (!SafeCollections.exists(file)) {
            return;
        }
        try {
            // Flushing first lets the file read below see all the bytes written so far.
            bufferedOutputStream.flush();
            BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
            int size = fin.available();
            byte[] data = new byte[size];
            fin.read(data, 0, size);
            // Example: audioDuration 3000, window 8000 and 300 bytes on file give loopCount 2 and
            // restData (8000-6000)*300/3000 = 200; one more full copy plus 200 bytes gives 800
            // bytes, which is 8000/3000 of 300.
            long loopCount = realTimeDuration / audioDuration;
            long restLen = (realTimeDuration - audioDuration * loopCount) * size;
            int restData = (int) (restLen / audioDuration);

            // Stops at 1 because the first copy is already in the file.
            while (loopCount > 1) {
                bufferedOutputStream.write(data);
                loopCount--;
            }
            bufferedOutputStream.write(data, 0, restData);
            fin.close();
        } catch (Exception e) {
            resultCode = PDDAudioConverter.ConverResult.ERROR_COMMON;
            e.printStackTrace();
        }
    }
}
