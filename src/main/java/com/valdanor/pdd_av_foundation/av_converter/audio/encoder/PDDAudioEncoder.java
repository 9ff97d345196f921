/*
 * Base for encoders that turn the raw audio file held here into an encoded output file; the static
 * factory returns an AacEncoder.
 */
package com.valdanor.pdd_av_foundation.av_converter.audio.encoder;

import com.valdanor.pdd_av_foundation.av_converter.model.PDDAudioFormat;

public abstract class PDDAudioEncoder {

    String rawAudioFile;

    /**
     * Package-private, so subclasses must live in this package.
     */
    PDDAudioEncoder(String rawAudioFile) {
        this.rawAudioFile = rawAudioFile;
    }

    /**
     * 将pcm裸流数据编码为aac文件
     *
     * @param audioFormat 编码使用的格式，为空时使用默认格式
     */
    public static PDDAudioEncoder createAccEncoder(String rawAudioFile, PDDAudioFormat audioFormat) {
        return new AacEncoder(rawAudioFile, audioFormat);
    }

    /**
     * 进行编码，并将生产的音频文件写入到outputAudioFile中
     *
     * @param outputAudioFile 生产的音频文件位置
     */
    public abstract void encodeToFile(String outputAudioFile);
}
