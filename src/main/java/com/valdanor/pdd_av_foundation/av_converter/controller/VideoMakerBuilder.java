/*
 * Collects the options for one video job through chained setters and runs it with makeVideo.
 * oldMakeVideo copies the stored clip range, audio parameters, output size, bitrate, encoder
 * options and callbacks onto a new VideoConvertManager. It then calls convert with the paths,
 * output surface and progress listener. Afterwards release drops the context and frees the
 * surface, so an instance serves one conversion, and a second makeVideo would pass a null context.
 * An empty string means no conversion ran.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.av_converter.audio.PDDAudioMakerParam;
import com.valdanor.pdd_av_foundation.av_converter.extra.VideoMakerExtraCallback;
import com.valdanor.pdd_av_foundation.av_converter.surface.IOutPutSurface;
import com.valdanor.pdd_av_foundation.av_converter.util.TranscodeListItem;

import java.util.concurrent.CountDownLatch;

/**
 * 视频加工合成 Builder
 */
public class VideoMakerBuilder {
    private static final String TAG = "VideoMakerBuilder";
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 源视频文件地址
     */
    private String mSourcePath;
    /**
     * 输出地址
     */
    private String mSavePath;
    /**
     * 剪切起始时间
     */
    private long mStartPos;
    /**
     * 剪切时长
     */
    private long mClipDur;
    /**
     * 是否需要重新编码
     */
    private boolean mIsNeedCodec;
    /**
     * 输出模块创建的 Surface
     */
    private IOutPutSurface mIOutPutSurface;
    /**
     * 进度回调
     */
    private VideoMaker.VideoMakerProgressListener mProgressListener;
    /**
     * 输出音频模块入参
     */
    private PDDAudioMakerParam mPDDAudioMakerParam;

    /**
     * 编码类型
     */
    private int encodeType;

    private boolean hwEncodeHighProfile;

    /**
     * 背景贴纸路径
     */
    private String mStickerPath;

    private VideoMakerExtraCallback mVideoMakerExtraCallback;

    /**
     * 回调
     */
    private VideoTranscodeInfoCallBack mVideoTranscodeInfoCallBack;

    /**
     * 背景贴纸宽
     */
    private int mStickerWidth;
    /**
     * 背景贴纸高
     */
    private int mStickerHeight;

    private String mBusinessName;
    private CountDownLatch mCountDownLatch = new CountDownLatch(1);
    private long mBitrate = 0L;
    /**
     * The defaults match VideoCompressConfig.init, 720x1280 at 10,240,000, and apply unless
     * setCompressSize or setCompressBitrate replace them.
     */
    private int mCompressWidth = 720;
    private int mCompressHeight = 1280;
    private int mCompressBitrate = 10240000;
    private boolean ignoreTranscode = false;
    private float mScaleValue = 1f;
    private long mStartTranscodeTime;
    private String mFilterPath;


    /**
     * Private so that instances come from createDefaultBuilder. businessName is later passed to
     * VideoConvertManager.setBusinessId.
     */
    private VideoMakerBuilder(Context context, String businessName) {
        this.mContext = context;
        this.mBusinessName = businessName;
    }

    /**
     * 默认的输出合成 Builder
     */
    public static VideoMakerBuilder createDefaultBuilder(Context context, String businessName) {
        return new VideoMakerBuilder(context, businessName);
    }

    /**
     * 剪切时间段
     */
    public VideoMakerBuilder setClipInfo(long startPos, long clipDur) {
        // Both values, together with the setIsNeedCodec flag, are passed to
        // VideoConvertManager.setAudioClip.
        this.mStartPos = startPos;
        this.mClipDur = clipDur;
        return this;
    }

    /**
     * 是否需要重新编码
     */
    public VideoMakerBuilder setIsNeedCodec(boolean flag) {
        this.mIsNeedCodec = flag;
        return this;
    }

    /**
     * The builder owns this surface: release frees it after conversion or after an early exit on
     * an old platform.
     */
    public VideoMakerBuilder setIOutPutSurface(IOutPutSurface IOutPutSurface) {
        this.mIOutPutSurface = IOutPutSurface;
        return this;
    }


    /**
     * 加工进度回调
     */

    public VideoMakerBuilder setProgressListener(VideoMaker.VideoMakerProgressListener progressListener) {
        this.mProgressListener = progressListener;
        return this;
    }


    /**
     * 输出音频模块入参
     */
    public VideoMakerBuilder setAudioMakerParam(PDDAudioMakerParam PDDAudioMakerParam) {
        this.mPDDAudioMakerParam = PDDAudioMakerParam;
        return this;
    }

    /**
     * oldMakeVideo passes this value to VideoConvertManager through setStartOffset.
     */
    public VideoMakerBuilder setEncodeType(int encodeType) {
        this.encodeType = encodeType;
        return this;
    }

    public VideoMakerBuilder setHwEncodeHighProfile(boolean hwEncodeHighProfile) {
        this.hwEncodeHighProfile = hwEncodeHighProfile;
        return this;
    }

    public VideoMakerBuilder setVideoMakerExtraCallback(VideoMakerExtraCallback videoMakerExtraCallback) {
        this.mVideoMakerExtraCallback = videoMakerExtraCallback;
        return this;
    }

    /**
     * 配置输出转码后输出文件的尺寸
     */
    public VideoMakerBuilder setCompressSize(int width, int height) {
        this.mCompressWidth = width;
        this.mCompressHeight = height;
        return this;
    }

    /**
     * 设置编码码率
     */
    public VideoMakerBuilder setCompressBitrate(int bitrate) {
        this.mCompressBitrate = bitrate;
        return this;
    }

    /**
     * 回调转码信息
     */
    public VideoMakerBuilder setTranscodeInfoCallBack(VideoTranscodeInfoCallBack videoTranscodeInfoCallBack) {
        this.mVideoTranscodeInfoCallBack = videoTranscodeInfoCallBack;
        return this;
    }


    public VideoMakerBuilder setIgnoreTranscode(boolean ignore) {
        this.ignoreTranscode = ignore;
        return this;
    }

    public VideoMakerBuilder setSoftEncodeTimeout(int timeout) {
        return this;
    }


    /**
     * When either path is empty, "" is returned before anything is stored or released, so the
     * builder stays usable.
     */
    public String makeVideo(String sourcePath, String savePath) {
        Logger2.i(TAG, "makeVideo, source = " + sourcePath + ", dst = " + savePath);
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(savePath)) {
            return "";
        }
        this.mSourcePath = sourcePath;
        this.mSavePath = savePath;
        return oldMakeVideo(sourcePath, savePath);
    }

    private String oldMakeVideo(String sourcePath, String savePath) {
        Logger2.i(TAG, "use old transcoder");
        // android.util.Size, used for the result size below, exists only from API 21, so older
        // devices get "" with no conversion. release still runs so the surface is freed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            release();
            return "";
        }
        // The path returned by convert is logged and returned unchanged.
        String path = new VideoConvertManager(mContext)
                .setBusinessId(mBusinessName)
                .setAudioClip(mIsNeedCodec, mStartPos, mClipDur)
                .setAudioParam(mPDDAudioMakerParam)
                .setStartOffset(encodeType)
                .setResultSize(new Size(mCompressWidth, mCompressHeight))
                .setResultBitrate(mCompressBitrate)
                .setHwEncodeHighProfile(hwEncodeHighProfile)
                .setExtraCallback(mVideoMakerExtraCallback)
                .setTranscodeInfoCallback(mVideoTranscodeInfoCallBack)
                .convert(sourcePath,
                        savePath, mIOutPutSurface,
                        mProgressListener);
        release();
        PLog.i(TAG, "oldMakeVideo finish, path: " + path);
        return path;
    }


    /**
     * The null check and the clearing of the field let a repeated call pass without releasing the
     * surface twice.
     */
    private void release() {
        mContext = null;
        if (mIOutPutSurface != null) {
            mIOutPutSurface.release();
            mIOutPutSurface = null;
        }
    }


    /**
     * 转码信息回调
     */
    public interface VideoTranscodeInfoCallBack {
        /**
         * Set through setTranscodeInfoCallBack and handed to
         * VideoConvertManager.setTranscodeInfoCallback. Implementations receive TranscodeListItem
         * values.
         */
        void onTranscodeInfo(TranscodeListItem info);
    }


}
