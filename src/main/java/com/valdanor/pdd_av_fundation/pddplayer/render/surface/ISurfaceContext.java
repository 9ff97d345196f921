package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.g;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;

/**
 * Handle to one GL render thread and its renderer. In the shown implementation, calls after
 * release() are ignored and getters return false or null.
 */
public interface ISurfaceContext {

    /**
     * 获取绘制线程
     *
     * @return g
     */
    g getGLThread();

    /**
     * False once the context has been released.
     */
    boolean isAttached();

    /**
     * 设置surface回调
     *
     * @param callback ISurfaceCallback
     */
    void setSurfaceCallback(ISurfaceCallback callback);

    void setTextureListener(ITextureListener listener);

    /**
     * 停止时是否渲染首帧
     * @param isEnable isEnable
     */
    void setRenderFstFrameWhenStop(boolean isEnable);

    /**
     * 设置从顶部起，需要渲染的高度
     * @param height height
     */
    void setRenderHeightFromTop(int height);

    /**
     * 尺寸变化时是否刷新EGL
     *
     * @param refreshSurface boolean
     */
    void refreshEGLWhenSizeChange(boolean refreshSurface);

    /**
     * Can be null, for example after release().
     */
    Bitmap getFstFrame();

    /**
     * 设置错误监听
     *
     * @param listener listener
     */
    void setGlErrorListener(IGLErrorListener listener);

    void updateSurface();

    /**
     * 设置封面图
     */
    void setCoverImage(Bitmap bitmap, boolean autoTransform);

    /**
     * 清除显示
     */
    void cleanDisplay();

    /**
     * 释放资源
     */
    void release();

    /**
     * 是否以横屏适配渲染
     *
     * @param setSameScaleType setSameScaleType
     */
    void setRenderLandscapeFit(boolean setSameScaleType);

    /**
     * 设置业务信息
     *
     * @param context  容器
     * @param namePage page
     * @param url      url
     */
    void setBusinessInfo(Context context, String namePage, String url);

    /**
     * The first parameter is a width even though the method name mentions only height.
     */
    void setZoomHeight(int zoomWidth, int zoomHeight);

    /**
     * Can be null, for example after release().
     */
    Bundle getFrameRenderDur();

    void setNotDrawCoverImage();

    /**
     * Asks the render thread to draw again.
     */
    void requestRender();
}
