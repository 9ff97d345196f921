/*
 * Reports a newly available EGL context; both methods are no-op defaults, one for each EGL API.
 */
package com.valdanor.pdd_av_foundation.androidcamera.encoder;

import javax.microedition.khronos.egl.EGLContext;

public interface ISurfaceCreateCallback {

    default void onSurfaceCreate(android.opengl.EGLContext context) {}

    default void onEglContext(EGLContext context) {}

}
