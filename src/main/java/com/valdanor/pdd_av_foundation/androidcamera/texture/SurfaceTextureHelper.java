/*
 * Owns a dedicated handler thread, an EGL context made current on it, and a lazily made external
 * OES texture wrapped in a SurfaceTexture. create starts the thread and runs construction on it.
 * getSurfaceTexture and releaseSurfaceTexture must then be called on that thread, and dispose
 * posts the final teardown there. Teardown deletes the texture, releases EGL and quits the looper,
 * in that order. The quitting flag then short-circuits later dispose calls and makes isValid
 * report false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.EglBase;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.GlUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for managing a SurfaceTexture together with an {@link EglBase}.
 */
public class SurfaceTextureHelper {
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private final PddHandler handler;
    private final EglBase eglBase;

    /**
     * Volatile because it is written on the handler thread in requestQuit but read by dispose and
     * isValid on the caller's thread.
     */
    private volatile boolean quitting;
    /**
     * Maximum wait in dispose, read from config with a default of 1500 ms.
     */
    private int lockTimeoutMillis = IntConfigParser.parseInt(
        ConfigServiceProxy.getInstance().getConfiguration("camera.surface_texture_lock_time_out_mills", "1500"),
        1500
    );

    /**
     * Rejects non-positive sizes before looking at the texture, so bad arguments throw even when
     * no texture exists yet. With no texture the call does nothing. The field is read once into a
     * local, so a release on another thread cannot null it between the check and the use.
     */
    public void setTextureSize(int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("Texture width must be positive, but was " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("Texture height must be positive, but was " + height);
        }
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture == null) return;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * Posts construction to the front of the new thread's queue and returns its result, so the
     * caller gets null when the constructor threw; threadName appears only in that failure log.
     */
    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context sharedContext) {
        final HandlerThread thread = ThreadUtils2.createSubBizThread(SubThreadBiz.CameraContext);
        PddHandler gmmhandler = HandlerBuilder.generate(ThreadBiz.AVSDK, thread.getLooper()).build();
        return ThreadUtils2.invokeAtFront(gmmhandler, () -> createOnHandlerThread(sharedContext, gmmhandler, threadName));
    }

    //设置Frame的监听，API 21以上可以指定handler
    private void setFrameListener(
        SurfaceTexture surfaceTexture,
        SurfaceTexture.OnFrameAvailableListener listener,
        Handler handler
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceTexture.setOnFrameAvailableListener(listener, handler);
        } else {
            surfaceTexture.setOnFrameAvailableListener(listener);
        }
    }

    /**
     * No-op listener: frame-available callbacks are dropped, and nothing in this class calls
     * updateTexImage.
     */
    private static void ignoreFrame(SurfaceTexture surfaceTexture) {

    }

    /**
     * Deletes the GL texture while this thread's EGL context is still usable, then releases the
     * SurfaceTexture and clears the field so that a later getSurfaceTexture builds a fresh pair.
     */
    public void releaseSurfaceTexture() {
        checkOnHandlerThread();
        Logger2.info(TAG, "destroySurfaceTexture");
        if (surfaceTexture != null) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    private static SurfaceTextureHelper createOnHandlerThread(final EglBase.Context sharedContext, PddHandler handler, String name) throws Exception {
        try {
            return new SurfaceTextureHelper(sharedContext, handler);
        } catch (RuntimeException e) {
            Logger2.error(TAG,name + " create failure", e);
            // No helper will own the new thread, so quitting its looper lets it end.
            handler.getLooper().quit();
            return null;
        }
    }

    //在handler线程当中创建的话，必须要用传进来的线程
    private SurfaceTextureHelper(EglBase.Context sharedContext, PddHandler handler) {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("SurfaceTextureHelper must be created on the handler thread");
        }
        this.handler = handler;
        eglBase = EglBase.create(
            sharedContext,
            EglBase.DEFAULT_CONFIG,
            true
        );
        try {
            eglBase.createSurface();
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            // Clean up and log; the exception is not rethrown.
            eglBase.release();
            handler.getLooper().quit();
            Logger2.info(TAG, e);
        }
    }

    private static final String TAG = "SurfaceTextureHelper";

    /**
     * Creates the texture and SurfaceTexture on the first call only and returns the same instance
     * afterwards; the listener runs on the handler's origin Handler.
     */
    public SurfaceTexture getSurfaceTexture() {
        checkOnHandlerThread();
        Logger2.info(TAG, "createSurfaceTexture");
        if (surfaceTexture == null) {
            textureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(textureId);
            setFrameListener(surfaceTexture, SurfaceTextureHelper::ignoreFrame, handler.getOriginHandler());
        }
        return surfaceTexture;
    }

    public PddHandler getHandler() {
        return handler;
    }

    //在handler线程上释放资源，调用方最多等待lockTimeoutMillis毫秒
    public void dispose() {
        Logger2.info(TAG, "dispose");
        long startTime = SystemClock.elapsedRealtime();
        // Once requestQuit has set quitting, a later dispose returns at once without queueing
        // another teardown.
        if(quitting) {
            Logger2.info(TAG, "isQuitting");
            return;
        }
        ThreadUtils2.runAtFrontWithTimeout(
            handler,
            this::requestQuit,
            lockTimeoutMillis,
            TimeUnit.MILLISECONDS
        );
        long endTime = SystemClock.elapsedRealtime();
        // Cost is the time the caller spent in the wait above.
        long cost = (endTime - startTime);
        Logger2.info(TAG, "dispose() finish" + ", cost:" + cost);
    }

    private void requestQuit() {
        // Set before release because release throws unless quitting is already true.
        quitting = true;
        release();
    }

    private void release() {
        Logger2.info(TAG, "release");
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        if (!quitting) {
            throw new IllegalStateException("Unexpected release.");
        }
        // Order matters: the texture is deleted while EGL is still alive, and the looper quits
        // last so that this message finishes before the thread stops.
        releaseSurfaceTexture();
        eglBase.release();
        handler.getLooper().quit();
    }

    private void checkOnHandlerThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * True only while the handler thread is alive and no teardown has begun.
     */
    public boolean isValid() {
        PddHandler handler = this.handler;
        return handler != null && handler.getLooper().getThread().isAlive() && !quitting;
    }
}
