/*
 * Adapts a TextureView's SurfaceTexture listener callbacks to the GL render thread held by a
 * BaseViewStateHandler, in the same way as the SurfaceView variant. Availability, size changes and
 * destruction are recorded in the handler, forwarded to any attached thread and reported to an
 * optional SurfaceListener. Threads are attached and detached through the handler using a weak
 * self reference. getNativeWindow hands out the SurfaceTexture.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.WeakReference;

public class GLBaseTextureView extends TextureView implements TextureView.SurfaceTextureListener, GLView {
    protected String tag = "" + SafeCollections.hashCode(this);

    protected final WeakReference<GLView> selfRef;
    protected ViewStateHandler viewStateHandler;

    public GLBaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selfRef = new WeakReference<>(this);
        init();
    }

    public GLBaseTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfRef = new WeakReference<>(this);
        init();
    }

    protected void init() {
        // This view listens to its own SurfaceTexture. setOpaque(false) lets content behind the
        // view show through where GL leaves pixels transparent.
        super.setSurfaceTextureListener(this);
        viewStateHandler = new BaseViewStateHandler();
        setOpaque(false);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        TronLog.log("GLBaseTextureView",
                "[" + tag + "]onSurfaceTextureAvailable " + surface + "|" + width + "|" + height);
        // Readiness is stored even with no thread attached, so attachGLThread can replay creation
        // for a thread bound later.
        viewStateHandler.setSurfaceReady(true);
        viewStateHandler.setViewSurface(this, true);
        GLThreadControl thread = viewStateHandler.getGLThread();
        if (thread != null) {
            thread.surfaceCreated();
            // Unlike the SurfaceView variant, the size is always sent right after creation, using
            // the dimensions this callback supplies, for example 1080 by 720.
            thread.onWindowResize(width, height);
            SurfaceListener listener = viewStateHandler.getSurfaceListener();
            if (listener != null) {
                listener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TronLog.log("GLBaseTextureView",
                "[" + tag + "]onSurfaceTextureSizeChanged " + surface + "|" + width + "|" + height);
        GLThreadControl thread = viewStateHandler.getGLThread();
        if (thread != null) {
            thread.onWindowResize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        TronLog.log("GLBaseTextureView",
                "[" + tag + "]onSurfaceTextureDestroyed " + surface);
        // The listener hears of destruction whether or not a thread is attached.
        viewStateHandler.setViewSurface(this, false);
        viewStateHandler.setSurfaceReady(false);
        GLThreadControl thread = viewStateHandler.getGLThread();
        if (thread != null) {
            thread.surfaceDestroyed();
        }
        SurfaceListener listener = viewStateHandler.getSurfaceListener();
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setViewSurfaceListener(SurfaceListener viewSurfaceListener) {
        viewStateHandler.setSurfaceListener(viewSurfaceListener);
    }

    public void attachGLThread(GLThreadControl thread) {
        TronLog.log("GLBaseTextureView", "[" + tag + "]attachGLThread");
        viewStateHandler.attachGLThread(thread, this.selfRef);
    }

    @Override
    public void detachGLThread() {
        TronLog.log("GLBaseTextureView", "[" + tag + "]detachGLThread");
        viewStateHandler.detachGLThread();
    }

    @Override
    public Object getNativeWindow() {
        // Null until the SurfaceTexture has become available.
        return getSurfaceTexture();
    }

    @Override
    protected void onDetachedFromWindow() {
        TronLog.log("GLBaseTextureView",
                "[" + tag + "]onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        TronLog.log("GLBaseTextureView", "[" + tag + "]onAttachedToWindow");
        super.onAttachedToWindow();
    }

    public View getView() {
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        TronLog.log("GLBaseTextureView", "[" + tag + "]finalize");
        super.finalize();
    }
}
