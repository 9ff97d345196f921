package com.valdanor.pdd_av_foundation.pdd_media_core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 display, context and surface for one thread. Without a window the surface is a 1x1
 * pbuffer, enough to make the context current for texture work.
 */
public class EglBase {
    public static final int[] DEFAULT_CONFIG = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /** A context that another EglBase may share textures with. */
    public static class Context {
        final EGLContext eglContext;

        public Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * @param sharedContext context to share with, or null
     * @param configAttributes EGL config attributes, such as DEFAULT_CONFIG
     * @param throwOnFailure when false, a failed setup leaves the instance without a context
     *                       instead of throwing
     */
    public static EglBase create(Context sharedContext, int[] configAttributes, boolean throwOnFailure) {
        try {
            return new EglBase(sharedContext, configAttributes);
        } catch (RuntimeException e) {
            if (throwOnFailure) {
                throw e;
            }
            return new EglBase();
        }
    }

    private EglBase() {
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }

    private EglBase(Context sharedContext, int[] configAttributes) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw new RuntimeException("no EGL config: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        config = configs[0];
        int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext share = sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext.eglContext;
        context = EGL14.eglCreateContext(display, config, share, attribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /** A 1x1 pbuffer surface for this context. */
    public void createSurface() {
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("no EGL context");
        }
        if (surface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("surface already created");
        }
        int[] attribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
