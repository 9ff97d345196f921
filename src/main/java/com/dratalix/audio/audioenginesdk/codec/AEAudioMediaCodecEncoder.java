/*
 * Wraps a native MediaCodec-backed AAC encoder. create() stores the audio parameters, start()
 * registers an output callback and initialises the native encoder, and encode() feeds in 16-bit
 * PCM. Each output is copied into one of two reusable FrameBuffers, one for the
 * AudioSpecificConfig and one for audio, then handed to the Java listener and, when a handle is
 * set, to native code through JNIOnEncodeData. Nothing is delivered until encode() first accepts a
 * frame, and after every start the config goes out before the first audio frame; releaseEncoder()
 * resets these flags.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.dratalix.audio.audioenginesdk.base.MetaInfo;
import com.valdanor.core.log.Logger2;

import java.nio.ByteBuffer;

public class AEAudioMediaCodecEncoder implements AudioEncoderInterface {
    private final String TAG = "audio_engine_AudioMediaCodec";
    private NativeAudioMediaCodecEncoder mediaCodecEncoder;
    private boolean mIsInited = false;

    /**
     * Lock for the start and config flags, taken by both encode() overloads and by
     * releaseEncoder().
     */
    private Object mSync = new Object();
    /**
     * Starts true so the first delivery after start() is preceded by the config buffer; set true
     * again on each codec-config output and on release.
     */
    private boolean mIsNeededSendConfig = true;
    /**
     * Stays false until the first accepted encode() call; while false, outputs are still copied
     * into the buffers but are neither delivered nor counted.
     */
    private boolean mIsStartEncode = false;

    /**
     * A value of 0 disables the JNI delivery path and leaves only the Java listener.
     */
    private long mCallbackHandler = 0;

    private AudioEncodeConfig mAudioEncodeConfig;

    private AVEncodedFrameListener mAVEncodedFrameListener;
    /**
     * Input and output counters exist only to log progress every 1000 frames.
     */
    private int mInputCount = 0;

    private int mOutCount = 0;

    public AEAudioMediaCodecEncoder() {
        Logger2.info(TAG, "create media codec constructor");
        mediaCodecEncoder = new NativeAudioMediaCodecEncoder();
    }

    @Override
    public int create(int sampleRate, int channel, int bitRate) {
        Logger2.info(TAG, "create sr:" + sampleRate + ", ch:" + channel + ",bitrate:" + bitRate);
        // Two or more channels select the stereo input mask and anything lower selects mono;
        // nothing is validated here, so this always returns 0 and the config is only used once
        // start() runs.
        mAudioEncodeConfig = new AudioEncodeConfig(sampleRate, channel, channel >= 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, bitRate);

        return 0;
    }

    @Override
    public int setEncoderListener(AVEncodedFrameListener avEncodedFrameListener) {
        mAVEncodedFrameListener = avEncodedFrameListener;
        return 0;
    }

    @Override
    public int start() {
        Logger2.info(TAG, "start");
        int ret = -1;
        // Returns -1 without doing anything when already initialised or when create() has not run,
        // so a second start() needs releaseEncoder() first, as refreshEncoder() does.
        if (!mIsInited && mAudioEncodeConfig != null) {
            //init
            final FrameBuffer encodedBuffer = new FrameBuffer();
            encodedBuffer.metainfo = new MetaInfo(new AudioInfo());
            // Sized for 1024 samples of 16-bit PCM per channel, e.g. 2 channels give 2 * 1024 * 2
            // = 4096 bytes; an encoded frame larger than this makes the copy throw
            // BufferOverflowException.
            encodedBuffer.data = ByteBuffer.allocateDirect(mAudioEncodeConfig.getChannelCount() * 1024 * 2);

            final FrameBuffer aacInfoBuffer = new FrameBuffer();
            aacInfoBuffer.type = 3;
            aacInfoBuffer.metainfo = new MetaInfo(new AudioInfo());
            aacInfoBuffer.metainfo.flag = 2;
            // Holds the 2-byte config built below and later any codec-config output from the
            // encoder, which has to fit in these 10 bytes.
            aacInfoBuffer.data = ByteBuffer.allocateDirect(10);
            aacInfoBuffer.data_size = 2;
            aacInfoBuffer.metainfo.getAudio().codec = 1;
            aacInfoBuffer.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
            aacInfoBuffer.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();
            writeFirstAudioTag(aacInfoBuffer.data, mAudioEncodeConfig.getAudioSampleRate(), mAudioEncodeConfig.getChannelCount());

            Logger2.info(TAG, "create asc sr:" + mAudioEncodeConfig.getAudioSampleRate() + ",ch:" + mAudioEncodeConfig.getChannelCount());
            mediaCodecEncoder.registerEncodedAudioFrameCallback(new EncodedAudioCallback() {

                @Override
                public void onEncodedReady(MediaFormat mediaFormat) {

                }

                @Override
                public void onEncodedAudioFrame(EncodedAudioFrame encodedAudioFrame) {
                    MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) encodedAudioFrame.getExtendInformation();
                    // A codec-config output replaces the locally built config bytes and marks the
                    // config to be sent again before the next audio frame.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger2.info(TAG, "is codec config");
                        __copyMCEncodedFrame2FrameBuffer(encodedAudioFrame, bufferInfo, aacInfoBuffer);
                        aacInfoBuffer.type = 3;
                        aacInfoBuffer.metainfo.flag = 2;
                        // Config timestamps come from the monotonic clock rather than the encoder,
                        // and are refreshed once more at the moment they are sent.
                        aacInfoBuffer.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                        aacInfoBuffer.metainfo.dts = aacInfoBuffer.metainfo.pts;

                        mIsNeededSendConfig = true;
                    } else {
                        __copyMCEncodedFrame2FrameBuffer(encodedAudioFrame, bufferInfo, encodedBuffer);
                        encodedBuffer.type = 3;
                    }
                    // A config that arrives before the first encode() stays pending in
                    // aacInfoBuffer, because mIsNeededSendConfig remains true until delivery is
                    // enabled.
                    if (mIsStartEncode) {
                        if (mIsNeededSendConfig) {
                            Logger2.info(TAG, "mIsNeededSendConfig");
                            mIsNeededSendConfig = false;

                            aacInfoBuffer.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                            aacInfoBuffer.metainfo.dts = aacInfoBuffer.metainfo.pts;
                            if (mAVEncodedFrameListener != null) {
                                mAVEncodedFrameListener.onData(aacInfoBuffer, true);
                            }
                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(aacInfoBuffer.data, aacInfoBuffer.data_size, aacInfoBuffer.metainfo.pts, true, mCallbackHandler);
                            }
                            // Rewinding after both consumers have read it puts the buffer's
                            // position back at 0.
                            aacInfoBuffer.data.rewind();

                            // If the output that found a pending config is audio, it is delivered
                            // right after the config; a codec-config output is delivered only as
                            // the config itself.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                if (mAVEncodedFrameListener != null) {
                                    mAVEncodedFrameListener.onData(encodedBuffer, false);
                                }
                                if (mCallbackHandler != 0) {
                                    JNIOnEncodeData(encodedBuffer.data, encodedBuffer.data_size, encodedBuffer.metainfo.pts, false, mCallbackHandler);
                                }
                                encodedBuffer.data.rewind();
                            }
                        } else {
                            if (mAVEncodedFrameListener != null) {
                                mAVEncodedFrameListener.onData(encodedBuffer, false);
                            }
                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(encodedBuffer.data, encodedBuffer.data_size, encodedBuffer.metainfo.pts, false, mCallbackHandler);
                            }
                            encodedBuffer.data.rewind();
                        }
                        // Counts every delivered callback, including ones that carried only the
                        // config.
                        mOutCount++;
                        if (mOutCount % 1000 == 0) {
                            Logger2.info(TAG, "mOutCount:" + mOutCount + ",start:" + mIsStartEncode + ",listener:" + mAVEncodedFrameListener);
                        }
                    }
                }
            });
            ret = mediaCodecEncoder.initEncode(mAudioEncodeConfig);
            if (ret == 0) {
                mIsInited = true;
            }
        }

        return ret;
    }

    @Override
    public int encode(FrameBuffer frameBuffer) {
        mInputCount++;
        if (mInputCount % 1000 == 0) {
            Logger2.info(TAG, "mInputCount input count:" + mInputCount);
        }

        // Empty or missing data is rejected before the start flag is touched, so such a call never
        // enables output delivery.
        if (frameBuffer.data_size == 0 || frameBuffer.data == null || mediaCodecEncoder == null) {
            Logger2.info(TAG, "error fb data size 0");
            return -1;
        }
        synchronized (mSync) {
            // The first accepted frame switches on delivery in the output callback.
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger2.info(TAG, "start encoder");
            }
            mSync.notifyAll();
        }
        // Sample rate, channel count and pts are read from metainfo, so frameBuffer.metainfo has
        // to be set; the samples are declared as 16-bit PCM.
        AudioFrame frame = new AudioFrame(frameBuffer.data, frameBuffer.data_size, frameBuffer.metainfo.getAudio().sample_rate, frameBuffer.metainfo.getAudio().nb_channels, AudioFormat.ENCODING_PCM_16BIT, frameBuffer.metainfo.pts);
        return mediaCodecEncoder.encode(frame);
    }

    public int encode(byte[] data, long pts) {
        if (data == null || mediaCodecEncoder == null) {
            return -1;
        }
        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger2.info(TAG, "start encoder");
            }
            mSync.notifyAll();
        }
        // Passes 0 for sample rate and channels, so this overload carries no format information of
        // its own.
        AudioFrame frame = new AudioFrame(ByteBuffer.wrap(data), data.length, 0, 0, AudioFormat.ENCODING_PCM_16BIT, pts);
        return mediaCodecEncoder.encode(frame);
    }

    @Override
    public int flushEncoder() {
        // No flush is performed; always returns 0.
        return 0;
    }

    @Override
    public int stop() {
        Logger2.info(TAG, "stop");

        return releaseEncoder();
    }

    @Override
    public int destroy() {
        Logger2.info(TAG, "destory");
        releaseEncoder();

        mIsInited = false;
        return 0;
    }

    @Override
    public int refreshEncoder() {
        Logger2.info(TAG, "refresh encoder");
        // releaseEncoder() clears mIsInited, which lets start() register a new callback and
        // re-initialise with the config kept from create().
        releaseEncoder();
        return start();
    }

    @Override
    public int releaseEncoder() {
        Logger2.info(TAG, "release encoder");
        if (mediaCodecEncoder != null) {
            mediaCodecEncoder.release(false);
        }
        synchronized (mSync) {
            mIsStartEncode = false;
            // Resetting this makes the next session send its config before its first audio frame.
            mIsNeededSendConfig = true;
            mIsInited = false;
            mSync.notifyAll();
        }
        return 0;
    }

    private void __copyMCEncodedFrame2FrameBuffer(EncodedAudioFrame encodedAudioFrame, MediaCodec.BufferInfo bufferInfo, FrameBuffer encodedBuffer) {
        encodedBuffer.data.rewind();
        ByteBuffer buffer = encodedAudioFrame.getEncodedData();
        encodedBuffer.data.rewind();
        // array() needs a buffer with an accessible backing array; bufferInfo.size bytes from
        // bufferInfo.offset are copied, and put throws BufferOverflowException if they exceed the
        // target's capacity.
        encodedBuffer.data.put(buffer.array(), bufferInfo.offset, bufferInfo.size);
        encodedBuffer.data_size = bufferInfo.size;
        encodedBuffer.metainfo.pts = encodedAudioFrame.getPts();
        encodedBuffer.metainfo.dts = encodedAudioFrame.getDts();
        encodedBuffer.metainfo.getAudio().codec = 1;
        encodedBuffer.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
        encodedBuffer.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();
        // pts is stored both in metainfo and in the FrameBuffer's own field; the delivery code
        // passes metainfo.pts to JNI.
        encodedBuffer.pts = encodedAudioFrame.getPts();
    }

    // AudioSpecificConfig: 5 bits object type (AAC LC), 4 bits sample rate index, 4 bits channel config
    private void writeFirstAudioTag(ByteBuffer asc, int sr, int ch) {
        byte[] audioTag = new byte[2];
        int srIndex = getAudioSampleRateIndex(sr);
        // Object type 2 placed in the top 5 bits gives 0x10.
        audioTag[0] = (byte) (0x02 << 3);
        // The low 3 bits of byte 0 take the upper 3 bits of the 4-bit rate index.
        audioTag[0] = (byte) (((srIndex & 0x0E) >> 1) | audioTag[0]);
        // Byte 1 holds the index's last bit, then the 4-bit channel count, then zeros; e.g. 44100
        // Hz (index 4) stereo gives 0x12 0x10, and 48000 Hz (index 3) mono gives 0x11 0x88.
        audioTag[1] = (byte) (((srIndex & 0x01) << 7) | ((ch & 0x0F) << 3) | 0x00 | 0x00);

        // After put() the position is left at 2.
        asc.rewind();
        asc.put(audioTag);
    }

    public void setCallbackHandler(long callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    private native void JNIOnEncodeData(ByteBuffer data, int len, long pts, boolean isConfigFrame, long callbackHandler);

    private int getAudioSampleRateIndex(int sampleRate) {
        int srIndex;
        switch (sampleRate) {
            case 96000:
                srIndex = 0;
                break;
            case 88200:
                srIndex = 1;
                break;
            case 64000:
                srIndex = 2;
                break;
            case 48000:
                srIndex = 3;
                break;
            case 44100:
                srIndex = 4;
                break;
            case 32000:
                srIndex = 5;
                break;
            case 24000:
                srIndex = 6;
                break;
            case 22050:
                srIndex = 7;
                break;
            case 16000:
                srIndex = 8;
                break;
            case 12000:
                srIndex = 9;
                break;
            case 11025:
                srIndex = 10;
                break;
            case 8000:
                srIndex = 11;
                break;
            case 7350:
                srIndex = 12;
                break;
            // Any rate not in the table maps to 15.
            default:
                srIndex = 15;
        }
        return srIndex;
    }

}
