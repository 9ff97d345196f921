/*
 * Owns the render thread for a TextureView-based GL view. setRenderer wraps the renderer in a
 * started GLRenderThread, hands the renderer that thread and attaches it to the base view, which
 * routes SurfaceTexture events to it. Leaving the window calls requestExitAndWait on the thread
 * and flags a pending reattach. Returning to the window then discards the old thread and starts a
 * new one for the same renderer. Finalization calls requestExitAndWait on any thread that is left.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.EglHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseTextureView;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderThread;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.SurfaceListener;

public class GLCommonTextureView extends GLBaseTextureView {
    private static final String TAG = "GLCommonTextureView";
    private GLRenderThread glThread;
    /**
     * True after each detach and false after each attach; only true with a renderer present leads
     * to a replacement thread.
     */
    private boolean attachPending;
    private EmptyGLRenderer renderer;

    public GLCommonTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLCommonTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (glThread != null) {
                glThread.requestExitAndWait();
                glThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void setViewSurfaceListener(SurfaceListener viewSurfaceListener) {
        super.setViewSurfaceListener(viewSurfaceListener);
    }

    public void setRenderer(EmptyGLRenderer renderer) {
        Logger2.i(TAG, "[" + tag + "]setRenderer: " + renderer);
        // Rejects the call whenever a thread exists, which stays the case across detach and
        // reattach, so the renderer can be set once per view.
        checkRendererNotSet();
        this.renderer = renderer;
        glThread = new GLRenderThread(renderer, new EglHelper(tag), tag);
        glThread.start();
        renderer.setGLThread(glThread);
        // Attaching after start lets a SurfaceTexture that is already available be replayed to a
        // running thread.
        attachGLThread(glThread);
    }

    @Override
    protected void onAttachedToWindow() {
        Logger2.i(TAG, "[" + tag + "]onAttachedToWindow");
        super.onAttachedToWindow();
        if (attachPending && renderer != null) {
            if (glThread != null) {
                // Drops the handler's hold on the old thread so that the new thread is bound in
                // its place.
                detachGLThread();
                glThread = null;
            }
            // Re-attached after a detach: start a fresh render thread for the same renderer
            glThread = new GLRenderThread(this.renderer, new EglHelper(tag), tag);
            glThread.start();
            if (renderer != null) {
                renderer.setGLThread(glThread);
            }
            attachGLThread(glThread);
        }
        attachPending = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger2.i(TAG, "[" + tag + "]onDetachedFromWindow");
        if (glThread != null) {
            glThread.requestExitAndWait();
        }
        attachPending = true;
        super.onDetachedFromWindow();
    }

    private void checkRendererNotSet() {
        if (glThread != null) {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }
}
