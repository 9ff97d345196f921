/*
 * Contract for a video render view: snapshots taken directly or through a listener, size, aspect
 * and rotation updates, first-frame notification, a displayed-frame listener and clearing the
 * display, with the constant sets used to pick fit mode and view type.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.graphics.Bitmap;

import com.valdanor.pdd_av_fundation.pddplayer.render.view.IVideoDisplayedListener;

/**
 * 视频渲染视图接口
 */
public interface IRenderView {
    /**
     * Values for setAspectRatio: 0 keeps the video's proportions inside the parent, 1 fills the
     * parent.
     */
    interface AspectRatio {
        //保持原有比例
        int AR_ASPECT_FIT_PARENT = 0;
        //填充父容器
        int AR_ASPECT_FILL_PARENT = 1;
    }

    /**
     * View type codes, numbered 1 to 5 with no zero value.
     */
    interface Type {
        int SURFACE_VIEW = 1;
        int TEXTURE_VIEW = 2;
        int GLTEXTURE_VIEW = 3;
        int GLTEXTURE_VIEW_EXP = 4;
        int GLSURFACE_VIEW_EXP = 5;
    }

    /**
     * 截取视频快照
     */
    @Deprecated
    Bitmap getSnapshot();

    /**
     * 异步方式 截取视频快照
     */
    void getSnapshotAsync(VideoSnapShotListener listener, int snapShotType);

    /**
     * 视频宽高变化
     */
    void onVideoSizeChanged(int videoWidth, int videoHeight);

    /**
     * 通知首帧解码的 标志位
     */
    void notifyFirstFrameDecoded(boolean isFirstFrameDecoded);

    /**
     * 设置 Width 和 Height 比例 外部设置
     */
    void setAspectRatio(int aspectRatio);

    /**
     * 设置 视频旋转角度
     */
    void setVideoRotation(int rotation);

    void setVideoDisplayedListener(IVideoDisplayedListener listener);

    /**
     * Clears what the view currently shows.
     */
    void cleanDisPlay();
}
