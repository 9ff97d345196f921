package com.valdanor.pdd_av_foundation.softwarevencoder;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 软编
 */
public class Soft264VideoEncoder {

    public static int COLOR_SPACE_601VIDEO = 1;
    public static int COLOR_SPACE_601FULL = 0;
    public static int COLOR_SPACE_709VIDEO = 3;
    public static int COLOR_SPACE_709FULL = 2;

    /**
     * Cleared before every open attempt and by close. It is nonzero only after a native open
     * succeeds.
     */
    private long nativeEncoderPtr;

    private static final String TAG = "SoftwareVideoEncoder";

    private static List<String> mSoList = Arrays.asList("soft264");

    public static List<String> getSoListNeeded() {
        return mSoList;
    }

    /**
     * Locked on the class so the two libraries load at most once. A failure leaves the flag false,
     * so the next call tries again. Throwable is caught because a failed load raises an Error such
     * as UnsatisfiedLinkError.
     */
    public static boolean isLibrariesLoaded() {
        synchronized (Soft264VideoEncoder.class) {
            if (isLibrariesLoaded) {
                return true;
            }
            try {
                SoLoaderUtil.loadSo("soft264");
                // Not reached if loading soft264 throws.
                SoLoaderUtil.loadSo("soft264_native_encoder");
                isLibrariesLoaded = true;
            } catch (Throwable ex) {
                isLibrariesLoaded = false;
            }
            return isLibrariesLoaded;
        }
    }

    /**
     * Written only inside the synchronized block. close reads it without the lock.
     */
    private static boolean isLibrariesLoaded = false;

    /**
     * 打开编码器，传入编码方面的配置参数
     * @param height 高
     * @param width 宽
     * @param bitrate 码率
     * @param maxBitrate 最大码率
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     */
    public boolean open(int height, int width, int bitrate,
                        int maxBitrate, int fps, int gop, int bFrames) {
        // Cleared first so a failed open never leaves an old handle behind.
        nativeEncoderPtr = 0L;
        //加一层boolean的保护，不用每次调用都进去
        if (!isLibrariesLoaded() ) {
            return false;
        }
        // This overload passes fixed arguments: threadNum 0, reFrames -1, lowLatency false.
        nativeEncoderPtr = x264NativeEncoderOpen(height, width, bitrate, maxBitrate, fps, gop, bFrames, 0, -1, false);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     * 扩展的打开编码器，可以设置线程数
     * @param height 高
     * @param width 宽
     * @param bitrate 码率
     * @param maxBitrate 最大码率
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     * @param threadNum 线程池线程数量
     */
    public boolean open(int height, int width, int bitrate,
                        int maxBitrate, int fps, int gop, int bFrames, int threadNum) {
        nativeEncoderPtr = 0L;
        if (!isLibrariesLoaded() ) {
            return false;
        }
        // This overload passes fixed arguments: reFrames -1 and lowLatency false.
        nativeEncoderPtr = x264NativeEncoderOpen(height, width, bitrate, maxBitrate, fps, gop, bFrames, threadNum, -1, false);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     * 可以设置关键参数的打开方法
     * @param height 高
     * @param width 宽
     * @param bitrate 码率
     * @param maxBitrate 最大码率
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     * @param threadNum 线程池线程数量
     * @param reFrames 参考帧数量
     * @param lowLatency 是否超低延迟
     */
    public boolean open(int height, int width, int bitrate,
                        int maxBitrate, int fps, int gop, int bFrames, int threadNum, int reFrames, boolean lowLatency) {
        nativeEncoderPtr = 0L;
        if (!isLibrariesLoaded() ) {
            return false;
        }
        nativeEncoderPtr = x264NativeEncoderOpen(height, width, bitrate, maxBitrate, fps, gop, bFrames, threadNum, reFrames, lowLatency);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     * 带crf参数的打开接口
     * @param height 高
     * @param width 宽
     * @param crf crf值
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     * @param threadNum 线程池线程数量
     */
    public boolean openWithCrf(int height, int width, int crf,
                               int fps, int gop, int bFrames, int threadNum) {
        nativeEncoderPtr = 0L;
        //加一层boolean的保护，不用每次调用都进去
        if (!isLibrariesLoaded() ) {
            return false;
        }
        // Passes reFrames 0, unlike the -1 the bitrate overloads send.
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf(height, width, crf, fps, gop, bFrames, threadNum, 0);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     * 带crf参数的打开接口
     * @param height 高
     * @param width 宽
     * @param crf crf值
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     * @param threadNum 线程池线程数量
     * @param reFrames 参考帧数量
     */
    public boolean openWithCrf(int height, int width, int crf,
                               int fps, int gop, int bFrames, int threadNum, int reFrames) {
        nativeEncoderPtr = 0L;
        //加一层boolean的保护，不用每次调用都进去
        if (!isLibrariesLoaded() ) {
            return false;
        }
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf(height, width, crf, fps, gop, bFrames, threadNum, reFrames);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     * 带crf参数和前向推断帧数的打开接口
     * @param height 高
     * @param width 宽
     * @param crf crf值
     * @param fps 帧率
     * @param gop 最大关键帧间隔
     * @param bFrames 最大B帧数量
     * @param threadNum 线程池线程数量
     * @param reFrames 参考帧数量
     * @param lookAhead 前向推断帧数
     */
    public boolean openWithCrf(int height, int width, int crf,
                               int fps, int gop, int bFrames, int threadNum, int reFrames, int lookAhead) {
        nativeEncoderPtr = 0L;
        //加一层boolean的保护，不用每次调用都进去
        if (!isLibrariesLoaded() ) {
            return false;
        }
        // A separate native entry that also takes lookAhead.
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf2(height, width, crf, fps, gop, bFrames, threadNum, reFrames, lookAhead);
        if (nativeEncoderPtr != 0) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param colorSpace
     *             COLOR_SPACE_601VIDEO = 1;
     *             COLOR_SPACE_601FULL = 0;
     *             COLOR_SPACE_709VIDEO = 3;
     *             COLOR_SPACE_709FULL = 2;
     */
    public boolean setColorSpace(int colorSpace) {
        // Returns false if the libraries cannot be loaded. Otherwise it returns true only when the
        // native call returns 0.
        if (!isLibrariesLoaded() ) {
            return false;
        }
        int ret =  x264SetColorSpace( colorSpace);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Never forces a keyframe.
     */
    public int encode(byte[] yuvData, long ptsUs, byte[] outData, long[] outDataLengthArray) {
        return encode(yuvData, ptsUs, false, outData, outDataLengthArray);
    }

    /**
     * Goes straight to native with no library or open check, so call it only after a successful
     * open.
     */
    public int encode(byte[] yuvData, long ptsUs, boolean forceKeyframe, byte[] outData, long[] outDataLengthArray) {
        return x264NativeEncoderEncode(yuvData, ptsUs, forceKeyframe, outData, outDataLengthArray);
    }

    /**
     * Native close runs only when the libraries are loaded, since calling an unloaded native
     * method throws UnsatisfiedLinkError. The handle is cleared either way.
     */
    public void close() {
        if (isLibrariesLoaded) {
            x264NativeEncoderClose();
        }
        nativeEncoderPtr = 0L;
    }

    /**
     * A native return of 0 means success. There is no library check, so call this only after a
     * successful open.
     */
    public boolean updateConfig(int bitrate, int maxBitrate, int fps, int gop) {
        int ret =  x264NativeEncoderUpdateConfig(bitrate, maxBitrate, fps, gop);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same contract as updateConfig: 0 means success, and it is valid only after open.
     */
    public boolean updateConfigForCrf(int crf, int fps, int gop, int bFrames) {
        int ret =  x264NativeEncoderUpdateConfigForCrf(crf, fps, gop, bFrames);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No library check, so call this only after a successful open.
     */
    public void intraRefresh() {
        x264NativeEncoderIntraRefresh();
    }

    private native void x264NativeEncoderIntraRefresh();

    private native long x264NativeEncoderOpen(int height, int width, int bitrate, int maxBitrate, int fps, int gop, int bFrames, int threadNum, int reFrames, boolean lowLatency);

    private native long x264NativeEncoderOpenWithCrf(int height, int width, int crf, int fps, int gop, int bFrames, int threadNum, int reFrames);

    private native long x264NativeEncoderOpenWithCrf2(int height, int width, int crf, int fps, int gop, int bFrames, int threadNum, int reFrames, int look_ahead);

    private native int x264SetColorSpace(int colorSpace);

    private native int x264NativeEncoderEncode(byte[] yuvData, long ptsUs, boolean forceKeyframe, byte[] outData, long[] outDataLengthArray);

    private native int x264NativeEncoderClose();

    private native int x264NativeEncoderUpdateConfig(int bitrate, int maxBitrate, int fps, int gop);

    private native int x264NativeEncoderUpdateConfigForCrf(int crf, int fps, int gop, int bFrames);
}
