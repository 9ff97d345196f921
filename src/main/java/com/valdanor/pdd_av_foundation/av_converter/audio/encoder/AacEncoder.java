/*
 * Encodes a raw PCM file into an AAC stream and writes it as a sequence of ADTS frames, using the
 * platform MediaCodec encoder. The format set at construction drives both the codec setup in
 * createCodec and every 7-byte header written by writeAdtsHeader. If no format is given, a 16-bit
 * stereo 44100 Hz format is used. encodeToFile runs one non-blocking loop. The loop feeds file
 * chunks to the codec, then drains encoded frames to the output file, and stops when the codec
 * reports end of stream. Exceptions are logged and swallowed, and the method returns normally in
 * every case.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder extends PDDAudioEncoder {

    /**
     * Never null after construction, because the constructor always goes through setFormat;
     * createCodec, getChannelMask and writeAdtsHeader all read it.
     */
    private PDDAudioFormat format;
    /**
     * Target encoder bit rate from remote configuration; 128000 is passed both as the configured
     * default and as the parse fallback. It only configures MediaCodec and is separate from
     * bitrate below.
     */
    private final int aacBitRate = NumberParser.parseInt(ConfigServiceProxy.getInstance()
            .getConfiguration("video_edit.aac_bit_rate", "128000"), 128000);
    /**
     * Taken from format.getBitrate() and used as the divisor that turns the running count of raw
     * bytes into input timestamps.
     */
    private long bitrate;

    public AacEncoder(String rawAudioFile, PDDAudioFormat audioFormat) {
        super(rawAudioFile);
        setFormat(audioFormat);
    }

    /**
     * 设置音频的format，如果format为空则使用默认格式:
     * bitWidth为16 channelCount为双声道 sampleRate为44100
     *
     * @param format accEncode时使用的格式
     */
    public void setFormat(PDDAudioFormat format) {
        if (format == null) { //预先设置好的格式
            this.format = new PDDAudioFormat();
            this.format.bitWidth = 16;
            this.format.channelCount = 2;
            this.format.sampleRate = 44100;
        } else {
            this.format = format;
        }
        // Recomputed on every call so the timestamp divisor follows the format now in use.
        bitrate = this.format.getBitrate();

        Logger2.debug("AACAudioEncoder", "AAC Encode Format is " + this.format);
    }

    @Override
    public void encodeToFile(String outputAudioFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        MediaCodec codec = null;
        try {
            // IO相关引入
            fis = new FileInputStream(rawAudioFile);
            fos = new FileOutputStream(outputAudioFile);
            codec = createCodec();
            codec.start();

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
            // Replaced below by an array sized to each input buffer's capacity, so a single read
            // never puts more into the codec buffer than it can hold.
            byte[] tempBuffer = new byte[4096];

            long rawAudioEncodeTime = 0;

            // Becomes true once fis.read returns -1; the next free input buffer is then queued
            // empty with the end-of-stream flag, and no more reads happen.
            boolean hasMoreContent = false;
            int inputCounter = 0;
            int inputSize = 0;
            int rawSize = 0;
            int outputCounter = 0;
            int noOutputCounter = 0;
            boolean castleEncodeDone = false;
            boolean readRawAudioEOS = false;
            long lastPts = -1;
            // Both dequeue calls use a zero timeout, so this loop polls without blocking until the
            // codec emits a buffer flagged end of stream.
            while (!castleEncodeDone) {
                if (!readRawAudioEOS) {
                    int inputBufferIndex = codec.dequeueInputBuffer(0);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        int bufferSize = inputBuffer.remaining();

                        if (bufferSize != tempBuffer.length) {
                            tempBuffer = new byte[bufferSize];
                        }

                        if (!hasMoreContent) {
                            inputSize = fis.read(tempBuffer);
                            inputCounter++;
                            if (inputSize == -1) {
                                hasMoreContent = true;
                            }
                        }
                        Logger2.debug("AACAudioEncoder", "readRawAudioEOS: " + hasMoreContent);
                        if (hasMoreContent) {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            readRawAudioEOS = true;
                        } else {
                            inputBuffer.put(tempBuffer, 0, inputSize);
                            rawSize += inputSize;
                            // Timestamps are cumulative: the first chunk is queued at 0 and each
                            // later chunk at the time of all bytes queued before it. For example,
                            // if bitrate were 176400, the second chunk after a 4096-byte first
                            // chunk is queued at 4096 / 176400 * 1e6 ≈ 23219 µs.
                            codec.queueInputBuffer(inputBufferIndex, 0, inputSize,
                                    rawAudioEncodeTime, 0);
                            // 根据已送入的原始数据量计算下一帧的时间戳
                            rawAudioEncodeTime = (long) (1F * rawSize / bitrate * 1000000);
                            Logger2.debug("AACAudioEncoder", "rawSize is " + rawSize + " aac code time is " + 1F * rawAudioEncodeTime / 1000000);
                        }
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(outBuffInfo, 0);
                // Negative indices are status codes, not buffers; after handling one, the loop
                // restarts so another input chunk can be queued before the next drain.
                if (outputBufferIndex < 0) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // With the buffer-array API the cached array must be refreshed, or later
                        // indices would point into the old array.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat oformat = codec.getOutputFormat();
                        Logger2.info("AACAudioEncoder", "format change : " + oformat);
                    } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Logger2.info("AACAudioEncoder", "try Again Later: " + noOutputCounter++);
                    }
                    continue;
                }

                // config数据不写入文件，直接回传给编码器，只处理非config数据。
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Logger2.debug("AACAudioEncoder", "audio encoder: codec config buffer");
                    // Released without being written, because each ADTS header already carries the
                    // profile, sampling index and channel configuration.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    continue;
                }

                // A zero-size buffer, such as a bare end-of-stream marker, skips writing but still
                // reaches the release and the end-of-stream check below.
                if (outBuffInfo.size != 0) {
                    ByteBuffer outBuffer = codecOutputBuffers[outputBufferIndex];
                    outBuffer.position(outBuffInfo.offset);
                    outBuffer.limit(outBuffInfo.offset + outBuffInfo.size);

                    Logger2.debug("AACAudioEncoder", String.format(" writing audio sample : size=%s , presentationTimeUs=%s",
                            outBuffInfo.size, 1F * outBuffInfo.presentationTimeUs / 1000000));
                    // A frame whose timestamp is not strictly greater than the last written one is
                    // dropped, but its buffer is still released below.
                    if (lastPts < outBuffInfo.presentationTimeUs) { //必须保证编码数据递增
                        lastPts = outBuffInfo.presentationTimeUs;

                        // 写入音频文件
                        // 因其headerSize为7，而presentationTimeUs已更新，
                        // 所以留头位置，填写adtsHeader
                        int headerSize = 7;
                        // The length passed to the header includes the 7 header bytes, as the ADTS
                        // frame length field requires; for example, a 371-byte AAC frame becomes a
                        // 378-byte packet.
                        int outPacketSize = outBuffInfo.size + headerSize;
                        outBuffer.position(outBuffInfo.offset);
                        outBuffer.limit(outBuffInfo.offset + outBuffInfo.size);
                        // 数组前7字节留给ADTS头
                        byte[] adtsHeaderContainer = new byte[outPacketSize];

                        writeAdtsHeader(adtsHeaderContainer, outPacketSize);

                        // The payload is copied after the header, starting at index 7 of the
                        // packet.
                        outBuffer.get(adtsHeaderContainer, headerSize, outBuffInfo.size);

                        fos.write(adtsHeaderContainer, 0, outPacketSize);
                        outputCounter++;
                        Logger2.debug("AACAudioEncoder", outPacketSize + " bytes written.");
                    } else {
                        Logger2.warn("AACAudioEncoder", "error sample! its presentationTimeUs should not lower than before.");
                    }
                }

                // 如果写完的话，需要释放编码所使用的buffer。
                codec.releaseOutputBuffer(outputBufferIndex, false);
                // Checked after the release so the final buffer is returned to the codec before
                // the loop exits.
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    castleEncodeDone = true;
                }
            }
            codec.stop();
            codec.release();
            // Nulled after release so the finally block does not release the codec a second time.
            codec = null;
            Logger2.info("AACAudioEncoder", "acc encode done frameCount: " + outputCounter + " inputCount: " + inputCounter);
        } catch (Exception e) {
            Logger2.error("AACAudioEncoder", "error " + Log.getStackTraceString(e));
            e.printStackTrace();
        } finally {
            // Still non-null only when the loop did not finish normally, for example after an
            // exception.
            if (codec != null) {
                codec.release();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建编码器并进行一些必要的配置
     *
     * @return 返回码器
     * @throws IOException
     */
    private MediaCodec createCodec() throws IOException {
        // Builds an AAC encoder from the current format and aacBitRate; configure must come before
        // the start() call in encodeToFile.
        String mMine = MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaCodec codec = MediaCodec.createEncoderByType(mMine);

        // KEY_CHANNEL_MASK：表示采样位置的掩码，由位操作生成，具体请参见AudioFormat。
        MediaFormat format = MediaFormat.createAudioFormat(mMine,
                this.format.sampleRate, this.format.channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, aacBitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, getChannelMask());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, getAacProfile());

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Any channel count other than 2, including 0 or more than 2, maps to the mono mask, while
     * createAudioFormat still receives the actual count.
     */
    private int getChannelMask() {
        int channelMask;
        switch (format.channelCount) {
            case 2:
                channelMask = AudioFormat.CHANNEL_IN_STEREO;
                break;
            case 1:
            default:
                channelMask = AudioFormat.CHANNEL_IN_MONO;
                break;
        }

        return channelMask;
    }

    /**
     * 添加ADTS头部
     * <p>
     * 需要注意的是和音频编码相关的配置
     *
     * @param packet 待添加头部的缓冲区
     * @param packetLen 长度
     */
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        // The profile, sampling index and channel count read here must match what createCodec
        // configured, or players will decode the frames wrongly.
        int profile = getAacProfile();
        int sampleRate = getSampleRateIndex(format.sampleRate);
        int chanCfg = format.channelCount;

        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        // Bytes 0 and 1 hold the 12-bit ADTS sync word 0xFFF, then MPEG-2 ID, layer 0 and
        // protection_absent = 1. No CRC follows, which keeps the header at 7 bytes.
        packet[1] = (byte) 0xF9;
        // Byte 2 packs profile minus one into 2 bits, then the 4-bit sampling index, then the top
        // bit of the 3-bit channel configuration; for 44100 Hz stereo LC this gives
        // (1<<6)+(4<<2)+0 = 0x50.
        packet[2] = (byte) (((profile - 1) << 6) + (sampleRate << 2) + (chanCfg >> 2));
        // Bytes 3–5 spread the 13-bit frame length: bits 12–11 go here, bits 10–3 into byte 4 and
        // bits 2–0 into byte 5. For 378 that gives 378>>11 = 0, (378 & 0x7FF)>>3 = 47 and (378 &
        // 7)<<5 = 64. Lengths above 8191 do not fit.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // 0x1F here and the top six bits of 0xFC form the all-ones buffer-fullness field; the low
        // two bits of byte 6 are zero, meaning one raw data block per frame.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * adts 头的 sampleRateType component
     *
     * @param sampleRateInHz sampleRate
     * @return sampleRateType
     */
    private int getSampleRateIndex(int sampleRateInHz) {
        // Rates not listed fall back to 44100's index 4, so the header can disagree with the rate
        // the codec was configured with.
        int sampleRateType;
        switch (sampleRateInHz) {
            case 7350:
                sampleRateType = 0xc;
                break;
            case 8000:
                sampleRateType = 0xb;
                break;
            case 11025:
                sampleRateType = 0xa;
                break;
            case 12000:
                sampleRateType = 0x9;
                break;
            case 16000:
                sampleRateType = 0x8;
                break;
            case 22050:
                sampleRateType = 0x7;
                break;
            case 24000:
                sampleRateType = 0x6;
                break;
            case 32000:
                sampleRateType = 0x5;
                break;
            case 44100:
                sampleRateType = 0x4;
                break;
            case 48000:
                sampleRateType = 0x3;
                break;
            default:
                sampleRateType = 0x4;
        }
        return sampleRateType;
    }

    /**
     * adts header 中的audioObjectType component
     *
     * @return audioObjectType
     */
    private int getAacProfile() {
        // Used both as KEY_AAC_PROFILE for the codec and, minus one, in the ADTS profile field.
        return 2; //Low Complexity。最普通的基本型
    }
}
