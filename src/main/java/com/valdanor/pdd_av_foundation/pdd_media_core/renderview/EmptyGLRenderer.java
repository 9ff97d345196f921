/*
 * A GLRenderer whose three drawing callbacks do nothing, so a subclass overrides only the ones it
 * needs. It also keeps a weak handle to the render thread control that the owning view passes in.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThreadControl;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EmptyGLRenderer implements GLRenderer {
    /**
     * Null until setGLThread runs; weak, so the renderer alone does not keep the thread control
     * reachable.
     */
    protected WeakReference<GLThreadControl> glThreadRef;

    public void setGLThread(GLThreadControl thread) {
        glThreadRef = new WeakReference<>(thread);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
    }
}
