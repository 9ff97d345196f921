/*
 * Adapts a SurfaceView's SurfaceHolder callbacks to the GL render thread held by a
 * BaseViewStateHandler. Creation, size changes and destruction of the surface are recorded in the
 * handler, forwarded to whichever thread is attached, then reported to an optional
 * SurfaceListener. Threads are attached and detached through the handler, which reaches this view
 * through a weak self reference. getNativeWindow returns the holder itself.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.lang.ref.WeakReference;

public class GLBaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback2,
        GLView {
    /**
     * Read once at class load from an experiment config key, defaulting to false; when true,
     * surfaceCreated also sends the current view size at once, in addition to the size later
     * delivered by surfaceChanged.
     */
    public static boolean addWindowSizeChangeEnabled = SafeFormatUtils.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_enable_add_window_size_change_6220", "false"));
    protected String tag = "" + SafeCollections.hashCode(this);

    /**
     * Passed to the handler so that it reaches this view without keeping it reachable.
     */
    protected final WeakReference<GLView> selfRef;
    protected ViewStateHandler viewStateHandler;

    public GLBaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selfRef = new WeakReference<>(this);
        init();
    }

    public GLBaseSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfRef = new WeakReference<>(this);
        init();
    }

    protected void init() {
        viewStateHandler = new BaseViewStateHandler();
        SurfaceHolder holder = getHolder();
        // Requests an opaque pixel format and registers this view for the holder's surface
        // lifecycle callbacks.
        holder.setFormat(PixelFormat.OPAQUE);
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TronLog.log("GLBaseSurfaceView", "[" + tag + "]surfaceCreated " + holder);
        // Surface state is recorded even with no thread attached, so a thread attached later gets
        // this creation replayed by the handler.
        viewStateHandler.setSurfaceReady(true);
        viewStateHandler.setViewSurface(this, true);
        GLThreadControl thread = viewStateHandler.getGLThread();
        if (thread != null) {
            thread.surfaceCreated();
            if (addWindowSizeChangeEnabled) {
                thread.onWindowResize(getWidth(), getHeight());
            }
            // The listener is told here only when a thread is attached; otherwise the handler's
            // attach replay notifies it later.
            SurfaceListener listener = viewStateHandler.getSurfaceListener();
            if (listener != null) {
                listener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        TronLog.log("GLBaseSurfaceView",
                "[" + tag + "]surfaceChanged " + holder + "|" + w + "|" + h);
        GLThreadControl thread = viewStateHandler.getGLThread();
        if (thread != null) {
            thread.onWindowResize(w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TronLog.log("GLBaseSurfaceView",
                "[" + tag + "]surfaceDestroyed " + holder);
        // Unlike creation, the listener is told of destruction even when no thread is attached.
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
    }

    public void setViewSurfaceListener(SurfaceListener viewSurfaceListener) {
        viewStateHandler.setSurfaceListener(viewSurfaceListener);
    }

    public void attachGLThread(GLThreadControl thread) {
        TronLog.log("GLBaseSurfaceView", "[" + tag + "]attachGLThread");
        viewStateHandler.attachGLThread(thread, this.selfRef);
    }

    @Override
    public void detachGLThread() {
        TronLog.log("GLBaseSurfaceView", "[" + tag + "]detachGLThread");
        viewStateHandler.detachGLThread();
    }

    @Override
    public Object getNativeWindow() {
        // Returns the SurfaceHolder object, not a Surface, as the native window.
        return getHolder();
    }

    @Override
    protected void onDetachedFromWindow() {
        TronLog.log("GLBaseSurfaceView",
                "[" + tag + "]onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        TronLog.log("GLBaseSurfaceView", "[" + tag + "]onAttachedToWindow");
        super.onAttachedToWindow();
    }

    public View getView() {
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        TronLog.log("GLBaseSurfaceView", "[" + tag + "]finalize");
        super.finalize();
    }
}
