/*
 * Holds the binding between one GL view and the render thread that draws into it: the current
 * thread, whether the view's surface exists, and a weakly held surface listener. The view's
 * surface callbacks set surfaceReady. attachGLThread reads that flag, so a thread attached after
 * the surface already exists still receives surfaceCreated, a resize and the listener callback.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.view.View;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseViewStateHandler implements ViewStateHandler {
    protected String tag = "" + SafeCollections.hashCode(this);

    protected WeakReference<GLView> viewRef;
    /**
     * Starts false; the view's surface callbacks set it, and attachGLThread reads it to decide
     * whether to replay creation.
     */
    protected AtomicBoolean surfaceReady;
    protected boolean isSurfaceView;
    protected GLThreadControl glThread;
    private WeakReference<SurfaceListener> surfaceListenerRef;


    public BaseViewStateHandler() {
        surfaceReady = new AtomicBoolean();
        isSurfaceView = false;
        glThread = null;
        surfaceListenerRef = null;
        surfaceReady.set(false);
    }

    @Override
    public void attachGLThread(GLThreadControl thread, WeakReference<GLView> viewRef) {
        // Ignores a null thread and a repeat attach of the thread already held, so the replay
        // below runs once per newly attached thread.
        if (thread == null || glThread == thread) {
            TronLog.log("BaseViewStateHandler",
                    "[" + tag + "]attachGLThread thread == null");
            return;
        }
        // The view is weakly held; if it has already been collected, nothing is attached and
        // glThread keeps its previous value.
        View view = (View) viewRef.get();
        if (view == null) {
            TronLog.log("BaseViewStateHandler",
                    "[" + tag + "]attachGLThread view == null");
            return;
        }
        TronLog.log("BaseViewStateHandler",
                "[" + tag + "]attachGLThread@" + thread);
        glThread = thread;
        glThread.setSurface(viewRef);
        this.viewRef = viewRef;
        // True only for GLBaseSurfaceView; a GLBaseTextureView yields false.
        if (viewRef.get() instanceof GLBaseSurfaceView) {
            isSurfaceView = true;
        } else {
            isSurfaceView = false;
        }

        // Surface already exists: replay its creation for the newly attached thread
        if (surfaceReady.get()) {
            TronLog.log("BaseViewStateHandler", "[" + tag + "]GLThread invoke surfaceCreated in attachGLThread");
            // The order is: mark the view's surface, tell the thread it exists, size it from the
            // view's current width and height, and only then notify the listener.
            setViewSurface(view, true);
            thread.surfaceCreated();
            thread.onWindowResize(view.getWidth(), view.getHeight());
            SurfaceListener viewSurfaceListener = getSurfaceListener();
            if (viewSurfaceListener != null) {
                viewSurfaceListener.onSurfaceCreated(view);
            }
        }
    }

    @Override
    public void detachGLThread() {
        TronLog.log("BaseViewStateHandler",
                "[" + tag + "]detachGLThread");
        glThread = null;
    }

    @Override
    public GLThreadControl getGLThread() {
        return glThread;
    }

    @Override
    public void setSurfaceReady(boolean ready) {
        surfaceReady.set(ready);
    }

    @Override
    public void setSurfaceListener(SurfaceListener viewSurfaceListener) {
        surfaceListenerRef = new WeakReference<SurfaceListener>(viewSurfaceListener);
    }

    @Override
    public SurfaceListener getSurfaceListener() {
        if (surfaceListenerRef != null) {
            return surfaceListenerRef.get();
        } else {
            return null;
        }
    }
}
