/*
 * Owns one GL render thread built around a GLVideoRenderer, and forwards each ISurfaceContext call
 * either to that thread or to the renderer it returns from getRender(). Every method first checks
 * that the thread field is non-null. After release or finalize clears the field, setters do
 * nothing and getters return false or null. Render calls are made only when getRender() yields an
 * IGLRender. Release frees the renderer's resources first, then asks the thread to exit, blocking
 * or on a pool task depending on a grey flag.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.b;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.d;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.g;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.GLRenderThread;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.GLVideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLRender;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.f;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import javax.microedition.khronos.egl.EGLContext;

public class SurfaceContextImpl implements ISurfaceContext {

    private final static String TAG = "SurfaceContextImplV2";

    /**
     * Set once by either constructor and cleared by release or finalize; the null checks in every
     * method depend on this.
     */
    private g mGLThread;
    /**
     * Computed once per instance and passed to PlayerLogger along with TAG in release.
     */
    private String LOG_PREFIX = "" + f.a(this);
    /**
     * 独立surface
     * @param renderId         渲染id
     * @param sessionId        sessionId
     */
    public SurfaceContextImpl(String renderId, Object sessionId) {
        // The renderer must exist before the thread, since the thread is built around it.
        IGLRender renderer = new GLVideoRenderer(renderId, sessionId);
        mGLThread = new GLRenderThread(renderer, new b(renderId), renderId);
        // The thread is started before setGLThread runs, so the renderer receives its thread
        // reference only once the thread is already running.
        mGLThread.start();
        renderer.setGLThread(mGLThread);
    }

    /**
     * 使用已有的egl上下文
     * @param eglContext       egl绘制上下文
     * @param renderId         渲染id
     * @param sessionId        sessionId
     */
    public SurfaceContextImpl(EGLContext eglContext, String renderId, Object sessionId) {
        IGLRender renderer = new GLVideoRenderer(renderId, sessionId);
        // Same sequence as the standalone constructor, except the supplied eglContext goes into
        // the config alongside renderId.
        mGLThread = new GLRenderThread(renderer, new b(eglContext, renderId), renderId);
        mGLThread.start();
        renderer.setGLThread(mGLThread);
    }

    @Override
    public g getGLThread() {
        return mGLThread;
    }

    @Override
    public boolean isAttached() {
        // Returns false once the thread has been released.
        if (null != mGLThread) {
            return mGLThread.isViewAttached();
        }

        return false;
    }

    @Override
    public void setSurfaceCallback(ISurfaceCallback callback) {
        if (null != mGLThread) {
            // getRender() is typed as d, so the instanceof test guards the cast; a renderer that
            // is not an IGLRender makes this call and each one like it a silent no-op.
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setSurfaceCallback(callback);
            }
        }
    }

    @Override
    public void setTextureListener(ITextureListener listener) {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setTextureListener(listener);
            }
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean isEnable) {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setRenderFstFrameWhenStop(isEnable);
            }
        }
    }

    @Override
    public void setRenderHeightFromTop(int height) {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setRenderHeightFromTop(height);
            }
        }
    }

    @Override
    public void refreshEGLWhenSizeChange(boolean refreshSurface) {
        if (null != mGLThread) {
            // The same flag drives two places: the thread's EGL refresh on size change and the
            // renderer's zoom.
            mGLThread.refreshEGLWhenSizeChange(refreshSurface);
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).enableZoom(refreshSurface);
            }
        }
    }

    @Override
    public Bitmap getFstFrame() {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                // Null is returned both after release and when the renderer is not an IGLRender,
                // so callers cannot tell those cases from a missing first frame.
                return ((IGLRender) renderView).getFstFrame();
            }
        }

        return null;
    }

    @Override
    public void setGlErrorListener(IGLErrorListener listener) {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setGlErrorListener(listener);
            }
        }
    }

    @Override
    public void updateSurface() {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).updateSurface();
            }
        }
    }

    @Override
    public void setCoverImage(Bitmap bitmap, boolean rotateByIJKMeta) {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setCoverImage(bitmap, rotateByIJKMeta);
            }
        }
    }

    @Override
    public void cleanDisplay() {
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).cleanDisplay();
            }
        }
    }

    @Override
    public void release() {

        PlayerLogger.i(TAG, LOG_PREFIX, "release .");
        if (null != mGLThread) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).releaseAll();
            }
            // With this flag on, the blocking exit-and-wait runs on an AVSDK pool task, so the
            // caller does not wait.
            if(InnerPlayerGreyUtil.isABWithMemCache("ab_fix_requestexit_anr_0699",false)){
                // A local copy is captured because the field is cleared right after the task is
                // queued, before it runs.
                final g glThread = mGLThread;
                ThreadPool.getInstance().computeTask(ThreadBiz.AVSDK, "SurfaceContextImpl#release", new Runnable() {
                    @Override
                    public void run() {
                        if (glThread != null) {
                            glThread.requestExitAndWait();
                        }
                    }
                });
                // The field is cleared at once, so later calls become no-ops even while the thread
                // may still be shutting down.
                mGLThread = null;
            }else{
                // With the flag off, the caller blocks until the thread has exited.
                mGLThread.requestExitAndWait();
                mGLThread = null;
            }

        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback for instances that were never released: it repeats the release steps but always
        // takes the blocking exit path, whatever the flag says.
        try {
            if (null != mGLThread) {
                d renderView = mGLThread.getRender();
                if (renderView instanceof IGLRender) {
                    ((IGLRender) renderView).releaseAll();
                }
                mGLThread.requestExitAndWait();
                mGLThread = null;
            }
        } finally {
            // Placed in finally so the superclass finalizer runs even if the cleanup throws.
            super.finalize();
        }
    }

    @Override
    public void setRenderLandscapeFit(boolean setSameScaleType) {

        if (mGLThread != null) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setRenderLandscapeFit(setSameScaleType);
            }
        }
    }

    @Override
    public void setBusinessInfo(Context context, String namePage, String url) {
        if (mGLThread != null) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setBusinessInfo(context, namePage, url);
            }
        }
    }

    @Override
    public void setZoomHeight(int zoomWidth, int zoomHeight) {
        if (mGLThread != null) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setZoomHeight(zoomWidth, zoomHeight);
            }
        }
    }

    @Override
    public Bundle getFrameRenderDur() {
        if (mGLThread != null) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                // Null after release or when the renderer is not an IGLRender.
                return ((IGLRender) renderView).getFrameRenderDur();
            }
        }
        return null;
    }

    @Override
    public void setNotDrawCoverImage() {
        if (mGLThread != null) {
            d renderView = mGLThread.getRender();
            if (renderView instanceof IGLRender) {
                ((IGLRender) renderView).setNotDrawCoverImage();
            }
        }
    }

    @Override
    public void requestRender() {
        if (mGLThread != null) {
            // Goes to the thread directly rather than through the renderer, so no IGLRender check
            // is needed.
            mGLThread.requestRender();
        }
    }
}
