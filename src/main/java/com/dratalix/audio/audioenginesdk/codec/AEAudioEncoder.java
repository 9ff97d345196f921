package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.valdanor.core.log.Logger2;
import com.valdanor.fdkaac.FdkAAC;

public abstract class AEAudioEncoder {
    private static final String TAG = "audio_engine_aeEn";

    public enum EncoderType {
        ENCODER_TYPE_Fdk_Aac,
        ENCODER_TYPE_Media_Codec,
    }

    public static void triggerFdkAacSoDownLoad() {
        FdkAAC.triggerDownloadLib();
        Logger2.info(TAG, "triggerDownloadLib");
    }

    /**
     * Unknown types fall back to the MediaCodec encoder. A null type throws NullPointerException
     * at the switch.
     */
    public static AEAudioEncoder createEncoder(EncoderType type) {
        AEAudioEncoder encoder;
        switch (type) {
            case ENCODER_TYPE_Media_Codec:
                encoder = new AEEncoderMediaCodec();
                break;
            case ENCODER_TYPE_Fdk_Aac:
                encoder = new AudioFdkAACEncoder();
                break;
            default:
                encoder = new AEEncoderMediaCodec();
        }
        Logger2.info(TAG, "type:" + type);
        return encoder;
    }

    /**
     * 用户可以重写此方法,做一些初始化工作,并且开启编码程序
     *
     * @param sampleRate 采样率
     * @param channel    通道数
     * @param bitRate    比特率
     * @param listener   编码数据回调
     * @return get 0 success, other fail
     */
    public abstract int create(int sampleRate, int channel, int bitRate, AVEncodedFrameListener listener);

    /**
     * 编码一帧音频数据, 默认AAC采用的是PCM S16类型
     *
     * @param frameBuffer 输入的PCM数据封装
     * @return 编码结果
     */
    public abstract int encode(FrameBuffer frameBuffer);

    /**
     * 编码器是否可用,需要等初始化完成
     *
     * @return true可用 false不可用
     */
    public abstract boolean isReady();

    /**
     * 释放编码器
     *
     * @return 0 成功, 其他失败
     */
    public abstract int releaseEncoder();
}
