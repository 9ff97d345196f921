/*
 * Renders video frames with OpenGL ES 2.0 from an external texture fed through a SurfaceTexture,
 * and draws a cover bitmap or a captured first-frame bitmap before or behind the video. On the GL
 * thread, onSurfaceCreated builds the programs and the video texture, wraps the texture in a
 * SurfaceTexture and Surface, and posts a message to a separate notify thread. That thread
 * attaches the frame-available listener and hands the Surface to the ISurfaceCallback. Each new
 * frame sets a flag and asks the GLRenderThread to render; onDrawFrame then latches the image and
 * draws the cover, the video and any pending snapshot. Other threads only set atomic flags or post
 * coordinate updates to the notify thread, with mSurfaceLock guarding the surface objects and
 * mRenderLock guarding the programs and coordinate data.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderThread;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AbTest;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ConfigCenter;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MediaKvStore;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberParser;
import com.valdanor.pdd_av_fundation.pddplayer.extension.SRSessionManager;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.program.ImageProgram;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.program.VideoProgram;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr.SrVideoRender;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.common.GlTextureHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.common.RenderCoordData;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.common.RenderSizeParam;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.ISurfaceCallback;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.HashUtils;
import com.valdanor.pinduoduo.aop_defensor.NumberUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoRenderer implements IGLRender {
    private static final String TAG = "GLVideoRendererV2";
    /**
     * Temporary prefix; the constructor replaces it with the caller's prefix joined to the same
     * hash, so that log lines from several renderers can be told apart.
     */
    private String LOG_PREFIX = "" + HashUtils.hashCode(this);

    /**
     * Held weakly, so requestRender becomes a no-op once the render thread is collected or before
     * setGLThread is called.
     */
    private WeakReference<GLRenderThread> mGLThreadRef;
    /**
     * GL name of the external video texture; 0 means none exists, and a positive value is the only
     * state in which a SurfaceTexture is built on it.
     */
    private int mTextureID;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * 是否需要更新纹理图像
     */
    private AtomicBoolean mNeedUpdateTexImage = new AtomicBoolean(false);
    /**
     * These one-shot flags are set from caller threads and consumed on the GL thread with
     * getAndSet, so each request is acted on once however many times it was raised between two
     * draws.
     */
    private AtomicBoolean mFrameDecoded = new AtomicBoolean(false);
    private AtomicBoolean mFrameDisplayed = new AtomicBoolean(false);
    private AtomicBoolean mNeedCleanDisplay = new AtomicBoolean(false);
    private AtomicBoolean mTakeShotPic = new AtomicBoolean(false);
    private AtomicBoolean mUpdateSurface = new AtomicBoolean(false);
    private AtomicBoolean mFirstFrameBitmapCreated = new AtomicBoolean(false);

    private volatile boolean mRenderFstFrameWhenStop = false;
    private volatile boolean mHasSetCoverImage = false;
    private volatile boolean mNeedGauss;
    private volatile Bitmap mBgBitmap;
    private volatile Bitmap mFstFrameBitmap;
    /**
     * Pairs the bitmap that was uploaded with its texture id, so a change of bitmap is found by
     * reference comparison and the old texture can be deleted on the GL thread.
     */
    private Pair<Bitmap, Integer> mBgTexturePair;
    /**
     * Filled from SurfaceTexture.getTransformMatrix after every latched frame and reset to
     * identity whenever the video texture is deleted.
     */
    private float[] mVideoMatrix = new float[16];
    private float[] mImageMatrix = new float[16];
    /**
     * Both locks are fair; the render lock guards programs and coordinate data, and the surface
     * lock guards mSurface, mSurfaceTexture and mTextureID.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock(true);
    private final ReentrantLock mSurfaceLock = new ReentrantLock(true);
    private boolean mHighShot = false;
    /**
     * Accumulated render time in microseconds, frame count and worst frame since the last
     * getFrameRenderDur call, which resets all three.
     */
    long frameRenderDur = 0;
    long frameRenderCnt = 0;
    long maxFrameRenderDur = 0;
    public boolean mEnableGLThreadLog = AbTest.getInstance().isEnabled("ab_enable_gl_thread_log", false);
    /**
     * Starts true when the key-value store already holds a renderer string, so the GL strings are
     * queried and stored at most once per store, not once per renderer.
     */
    private boolean mHaveGLInfo = !TextUtils.isEmpty(MediaKvStore.getInstance().getString("gl_renderer", ""));
    /**
     * 横屏视频判定阈值
     */
    private final float landscapeThreshold = NumberParser.getInstance().parseFloat(ConfigCenter.getInstance().getString("player_base.video_landscape_threshold", "1.33"), 1.33f);
    private boolean mRenderLandscapeFit = false;
    /**
     * Set by setNotDrawCoverImage to stop drawing the cover, and cleared again by cleanDisplay.
     */
    private AtomicBoolean mNotDrawCover = new AtomicBoolean(false);
    private boolean hasReportGlError = false;

    private Handler mNotifyHandler;

    private WeakReference<IGLErrorListener> mOutGlErrorListenerRef;
    /**
     * Passed to GlTextureHelper so that errors raised while textures are created reach the same
     * one-time reporting as draw errors.
     */
    private final IGLErrorListener mGlErrorListener = new IGLErrorListener() {
        @Override
        public void getError(int error) {
            glErrorCallback(error);
        }
    };

    /**
     * Reports only the first non-zero GL error, delivered on the UI thread; later errors are
     * dropped until releaseAll clears hasReportGlError. The flag is set even when the listener has
     * already been collected.
     */
    private void glErrorCallback(int error) {
        WeakReference<IGLErrorListener> listenerRef = mOutGlErrorListenerRef;
        if (listenerRef != null && error != GLES20.GL_NO_ERROR && !hasReportGlError) {
            IGLErrorListener listener = listenerRef.get();
            if (listener != null) {
                ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "GLVideoRenderer#glErrorCallback", () -> listener.getError(error));
            }
            hasReportGlError = true;
        }
    }

    private class MessageForwarder {
        public void handleMessage(Message msg) {
            doHandle(msg);
        }
    }

    /**
     * Returning true marks the message as handled, so the Handler's own handleMessage is not
     * called.
     */
    private class RenderMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            doHandle(msg);
            return true;
        }
    }

    /**
     * Runs on the notify thread after a new Surface has been built. The surface lock keeps the GL
     * thread from releasing or replacing the surface while the listener is attached and the
     * Surface is handed out.
     */
    private void doHandle(Message msg) {
        if (msg.what == RENDER_COMMAND_SET_SURFACE_LISTENER) {
            try {
                mSurfaceLock.lock();
                if (mSurfaceTexture != null) {
                    // From Lollipop onward the frame callbacks are bound to the notify handler;
                    // older versions use the overload that takes no handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener, mNotifyHandler);
                    } else {
                        mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener);
                    }
                    PlayerLogger.i(TAG, LOG_PREFIX, "setOnFrameAvailableListener .");
                }
                // The callback receives the Surface that was current when this message ran, so a
                // Surface replaced by updateSurface is announced again by the new message.
                if (mSurface != null && mSurfaceCallbackRef != null) {
                    ISurfaceCallback callback = mSurfaceCallbackRef.get();
                    if (callback != null) {
                        PlayerLogger.i(TAG, LOG_PREFIX, "notify callback surface = " + mSurface);
                        callback.onSurfaceReady(mSurface);
                    }
                }
            } catch (Throwable t) {
                PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
            } finally {
                mSurfaceLock.unlock();
            }
        }
    }

    private HandlerThread mRenderNotifyThread;

    @Override
    public void setGLThread(GLRenderThread view) {
        mGLThreadRef = new WeakReference<>(view);
    }

    private RenderSizeParam mRenderSizeParam;

    /**
     * 视频纹理绘制控制参数，位置居中，四个维度的裁剪
     */
    private RenderCoordData mVideoCoordData;

    /**
     * 背景纹理控制参数，四个纬度的裁剪和缩放
     */
    private RenderCoordData mImageCoordData;

    private ImageProgram mImageProgram;
    private VideoProgram mVideoProgram;

    private SrVideoRender mVideoSrRender;

    /**
     * The image matrix starts as identity with a vertical flip applied, while the video matrix
     * stays identity until the first frame is latched.
     */
    public GLVideoRenderer(String prefix, Object param) {
        LOG_PREFIX = prefix + "@" + HashUtils.hashCode(this);
        PlayerLogger.i(TAG, LOG_PREFIX, "init");

        mRenderSizeParam = new RenderSizeParam();
        mVideoCoordData = new RenderCoordData();
        mImageCoordData = new RenderCoordData();

        Matrix.setIdentityM(mVideoMatrix, 0);
        Matrix.setIdentityM(mImageMatrix, 0);
        RenderCoordData.flipVertical(mImageMatrix);

        mImageProgram = new ImageProgram();
        mVideoProgram = new VideoProgram();
        mVideoSrRender = new SrVideoRender(param);

        // If no notify thread can be created, mNotifyHandler stays null, and every later step that
        // posts to it is skipped: listener attachment, size, zoom and crop updates.
        mRenderNotifyThread = ThreadPool.getInstance().createSubBizHandlerThread(SubThreadBiz.Rdnotify);
        if (mRenderNotifyThread != null) {
            mNotifyHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, mRenderNotifyThread.getLooper())
                    .callback(new RenderMessageCallback())
                    .buildOrigin("GLVideoRenderer#GLVideoRenderer");
        }
    }


    /**
     * Only raises the flag and requests a draw; onDrawFrame consumes the flag, so several frames
     * arriving between two draws lead to a single updateTexImage call.
     */
    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mNeedUpdateTexImage.set(true);
            requestRender();
        }
    };

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated");
            if (!mHaveGLInfo) {
                mHaveGLInfo = true;
                String renderer = GLES20.glGetString(GL10.GL_RENDERER);
                String vendor = GLES20.glGetString(GL10.GL_VENDOR);
                String version = GLES20.glGetString(GL10.GL_VERSION);
                String extensions = GLES20.glGetString(GL10.GL_EXTENSIONS);
                MediaKvStore.getInstance().putString("gl_renderer", renderer);
                MediaKvStore.getInstance().putString("gl_vendor", vendor);
                MediaKvStore.getInstance().putString("gl_version", version);
                MediaKvStore.getInstance().putString("gl_extensions", extensions);
                if(mEnableGLThreadLog){
                    PlayerLogger.i(TAG, LOG_PREFIX, "glInfo %s | %s | %s | %s " + renderer + vendor + version + extensions);
                }
            }
            try {
                mRenderLock.lock();
                mImageProgram.init();
                mVideoProgram.init();
                mVideoSrRender.init();

                // Only the video program's error state is checked after initialisation of the
                // three programs.
                glErrorCallback(mVideoProgram.getGlError());

                // Rebuilds the cover or first-frame texture in the new context, because
                // mBgTexturePair may still refer to a bitmap uploaded earlier.
                updateCoverImageTexture();

                mTextureID = GlTextureHelper.createVideoTexture(mGlErrorListener);
                PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated mTextureID = " + mTextureID);
                try {
                    mSurfaceLock.lock();
                    // A non-positive id is treated as failure; no Surface is made, and the video
                    // is never drawn because isTextureValid fails later.
                    if (mTextureID > 0) {
                        mSurfaceTexture = new SurfaceTexture(mTextureID);
                        mSurface = new Surface(mSurfaceTexture);
                        PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceCreated mSurface = " + mSurface);
                        // The listener attachment and the Surface handoff happen on the notify
                        // thread, not here, so the callback never runs on the GL thread.
                        if (mNotifyHandler != null) {
                            mNotifyHandler.sendEmptyMessage(RENDER_COMMAND_SET_SURFACE_LISTENER);
                        }
                    } else {
                        PlayerLogger.e(TAG, LOG_PREFIX, "onSurfaceCreated failed mTextureID = " + mTextureID);
                    }
                } finally {
                    mSurfaceLock.unlock();
                }
            } finally {
                mRenderLock.unlock();
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        }
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        PlayerLogger.i(TAG, LOG_PREFIX, "onSurfaceChanged " + width + ":" + height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs first so that a cover or first-frame bitmap set since the last draw is uploaded
        // before drawCoverImage reads mBgTexturePair.
        updateCoverImageTexture();
        try {
            mSurfaceLock.lock();
            // Deletes the texture and the Surface without making new ones, so after cleanDisplay
            // the draw phase below clears to the background colour until updateSurface asks for a
            // rebuild.
            if (mNeedCleanDisplay.getAndSet(false) && mTextureID > 0) {
                releaseSurface();
                PlayerLogger.i(TAG, LOG_PREFIX, "cleanDisplay deleteTexture = " + mTextureID);
                GlTextureHelper.deleteTexture(mTextureID);
                mTextureID = 0;
                Matrix.setIdentityM(mVideoMatrix, 0);
            }
            // Always rebuilds from scratch: any existing texture is deleted, a new one is created,
            // and the new Surface is announced through the notify thread.
            if (mUpdateSurface.getAndSet(false)) {
                PlayerLogger.i(TAG, LOG_PREFIX, "do updateSurface");
                if (mTextureID > 0) {
                    releaseSurface();
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface deleteTexture = " + mTextureID);
                    GlTextureHelper.deleteTexture(mTextureID);
                    mTextureID = 0;
                    Matrix.setIdentityM(mVideoMatrix, 0);
                }
                if (mTextureID == 0) {
                    mTextureID = GlTextureHelper.createVideoTexture(mGlErrorListener);
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface createVideoTexture = " + mTextureID);
                }
                if (mTextureID > 0) {
                    mSurfaceTexture = new SurfaceTexture(mTextureID);
                    mSurface = new Surface(mSurfaceTexture);
                    PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface mSurface = " + mSurface);
                    if (mNotifyHandler != null) {
                        mNotifyHandler.sendEmptyMessage(RENDER_COMMAND_SET_SURFACE_LISTENER);
                    }
                } else {
                    PlayerLogger.e(TAG, LOG_PREFIX, "updateSurface failed mTextureID =" + mTextureID);
                }
            }
            // Latching is skipped when no frame arrived, so the previous image and matrix are
            // drawn again on redraws caused by size or cover changes.
            if (mSurfaceTexture != null && mNeedUpdateTexImage.getAndSet(false)) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mVideoMatrix);
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        } finally {
            mSurfaceLock.unlock();
        }

        try {
            mRenderLock.lock();
            /*
             logo图即使是第一帧渲染出来以后，在横屏情况下也要渲染出来作为背景
             但是第一帧渲染以后，如果主动隐藏背景图，则依然让画面正常渲染
             */
            if ((!mFrameDecoded.get() || isVideoLandscape()) && !mNotDrawCover.get()) {
                // Covers the two cases in the comment above: before the first decoded frame, or
                // for a landscape video where the cover shows around the fitted frame.
                drawCoverImage();
            }
            // A frame is drawn only after notifyFirstFrameDecoded(true); until then a valid
            // texture leaves only the cover on screen.
            if (GlTextureHelper.isTextureValid(mTextureID)) {
                if (mFrameDecoded.get()) {
                    // The first-frame capture comes before the draw and the snapshot comes after,
                    // so both read the same latched texture and matrix.
                    checkFirstFrameSnapShot();
                    drawVideoFrame();
                    checkSnapShot();
                }
            } else {
                doClearColor();
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        } finally {
            mRenderLock.unlock();
        }
    }

    private void doClearColor() {
        mVideoProgram.clearColor();
    }

    /**
     * Skips drawing when the bitmap texture is missing or invalid, so with nothing decoded the
     * screen keeps whatever the last clear left.
     */
    private void drawCoverImage() {
        if (mBgTexturePair != null && GlTextureHelper.isTextureValid(NumberUtils.intValue(mBgTexturePair.second))) {
            mImageProgram.clearColor();
            GLES20.glViewport(0, 0, mRenderSizeParam.getViewWidth(), mRenderSizeParam.getViewHeight());
            mImageProgram.draw(NumberUtils.intValue(mBgTexturePair.second), mImageCoordData.getVertexBuffer(), mImageCoordData.getTextureCoordBuffer(), mImageMatrix);
        }
    }

    private void drawVideoFrame() {
        // The clear is skipped only for a landscape video with a cover set, so the cover drawn
        // just before stays visible around the video.
        if (!isVideoLandscape() || !mHasSetCoverImage) {
            mVideoProgram.clearColor();
        }

        // 1)如果设置了TextureListener,则把数据输出给listener
        WeakReference<ITextureListener> listenerRef = mTextureListenerRef;
        // With a live texture listener, the frame is drawn at video size into a framebuffer and
        // handed over as a texture id in a Bundle, and nothing goes to the screen. The early
        // return also leaves this frame out of the render-time stats.
        if (listenerRef != null) {
            ITextureListener listener = listenerRef.get();
            if (listener != null) {
                mVideoProgram.prepareFrameBuffer(mRenderSizeParam.getVideoWidth(), mRenderSizeParam.getVideoHeight());
                int newTextureId = mVideoProgram.drawToFrameBuffer(mTextureID, mVideoCoordData.getFboVertexBuffer(), mVideoCoordData.getFboTextureCoordBuffer(), mVideoMatrix);

                Bundle bundle = new Bundle();
                bundle.putInt(KEY_TEXTURE_ID, newTextureId);
                bundle.putInt(KEY_TEXTURE_WIDTH, mRenderSizeParam.getVideoWidth());
                bundle.putInt(KEY_TEXTURE_HEIGHT, mRenderSizeParam.getVideoHeight());

                listener.onTextureData(bundle);
                glErrorCallback(mVideoProgram.getGlError());
                return;
            }
        }

        final long startTime = System.nanoTime();

        // 2)超分渲染未处理时，直接显示到屏幕
        if (!mVideoSrRender.render(
                mTextureID,
                mVideoCoordData.getFboVertexBuffer(),
                mVideoCoordData.getVertexBuffer(),
                mVideoCoordData.getTextureCoordBuffer(),
                mVideoCoordData.getTextureCoordBuffer(),
                mVideoMatrix,
                mRenderSizeParam.getViewWidth(),
                mRenderSizeParam.getViewHeight())) {
            GLES20.glViewport(0, 0, mRenderSizeParam.getViewWidth(), mRenderSizeParam.getViewHeight());
            mVideoProgram.draw(mTextureID, mVideoCoordData.getVertexBuffer(), mVideoCoordData.getTextureCoordBuffer(), mVideoMatrix);
            glErrorCallback(mVideoProgram.getGlError());
        }

        // Nanoseconds are divided by 1000, so the stats are in microseconds; for example a
        // 2,500,000 ns draw adds 2500.
        final long renderDur = (System.nanoTime() - startTime) / 1000;
        frameRenderDur += renderDur;
        frameRenderCnt += 1;
        maxFrameRenderDur = Math.max(renderDur, maxFrameRenderDur);

    }


    @Override
    public void releaseAll() {
        PlayerLogger.i(TAG, LOG_PREFIX, "releaseAll");
        hasReportGlError = false;

        mVideoSrRender.release();

        try {
            mSurfaceLock.lock();
            releaseSurface();
        } catch (Throwable t) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        } finally {
            mSurfaceLock.unlock();
        }
        try {
            mRenderLock.lock();
            // Removing pending messages drops queued size or listener work, and the handler is set
            // to null so later posts are skipped instead of reaching a dead looper.
            if (mNotifyHandler != null) {
                mNotifyHandler.removeCallbacksAndMessages(null);
                mNotifyHandler = null;
            }

            if (mRenderNotifyThread != null) {
                mRenderNotifyThread.quit();
                mRenderNotifyThread = null;
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public Bitmap getFstFrame() {
        if (mRenderFstFrameWhenStop) {
            PlayerLogger.i(TAG, LOG_PREFIX, "getFstFrame: " + mFstFrameBitmap);
            return mFstFrameBitmap;
        } else {
            return null;
        }
    }

    @Override
    public void setGlErrorListener(IGLErrorListener listener) {
        mOutGlErrorListenerRef = new WeakReference<>(listener);
    }

    /**
     * Callers hold mSurfaceLock; the Surface is released before the SurfaceTexture it wraps.
     */
    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * The request is consumed even if no listener is alive, so a snapshot asked for without a
     * listener is dropped, not kept for later.
     */
    protected void checkSnapShot() {
        if (mTakeShotPic.getAndSet(false)) {
            if (mVideoSnapShotListenerRef != null) {
                VideoSnapShotListener listener = mVideoSnapShotListenerRef.get();
                if (listener != null) {
                    PlayerLogger.i(TAG, LOG_PREFIX, "createBitmapFromFbo");
                    GlTextureHelper.createBitmapFromFbo(mVideoCoordData.getVertexBuffer(), mVideoCoordData.getTextureCoordBuffer(), mRenderSizeParam, mVideoProgram, mTextureID, mVideoMatrix, mHighShot, listener);
                }
            }
        }
    }

    /**
     * Captures at most one first-frame bitmap per playback start, and only in first-frame mode
     * with no cover set and after the first frame was reported as displayed. The flag is reset by
     * notifyFirstFrameDecoded, setCoverImage and cleanDisplay.
     */
    private void checkFirstFrameSnapShot() {
        if (mHasSetCoverImage) {
            return;
        }
        if (mRenderFstFrameWhenStop && mFrameDisplayed.get() && !mFirstFrameBitmapCreated.getAndSet(true)) {
            // 抓取第一帧并显示
            GlTextureHelper.createBitmapFromFbo(mVideoCoordData.getVertexBuffer(), mVideoCoordData.getTextureCoordBuffer(), mRenderSizeParam, mVideoProgram, mTextureID, mVideoMatrix, mHighShot, bitmap -> {
                PlayerLogger.i(TAG, LOG_PREFIX, "take first frame ok: " + bitmap);
                // The stored bitmap is uploaded by createFstFrameTexture on a later draw, and
                // loadBgImageSizeData sets its size in the image coordinates so that it is cropped
                // like a cover.
                mFstFrameBitmap = bitmap;
                if (mSurfaceCallbackRef != null) {
                    ISurfaceCallback callback = mSurfaceCallbackRef.get();
                    if (callback != null) {
                        callback.onFirstFrameBitMapReady();
                    }
                }
                loadBgImageSizeData(mFstFrameBitmap);
            });
        }
    }

    @Override
    public void takeShotPic() {
        mTakeShotPic.set(true);
        requestRender();
    }

    private WeakReference<VideoSnapShotListener> mVideoSnapShotListenerRef;

    @Override
    public void setVideoShotListener(VideoSnapShotListener listener, boolean highQuality) {
        mVideoSnapShotListenerRef = new WeakReference<>(listener);
        mHighShot = highQuality;
    }

    private WeakReference<ISurfaceCallback> mSurfaceCallbackRef;

    @Override
    public void setSurfaceCallback(ISurfaceCallback callback) {
        mSurfaceCallbackRef = new WeakReference<>(callback);
        if (mSurface != null && callback != null) {
            try {
                mSurfaceLock.lock();
                if (mSurface != null) {
                    PlayerLogger.i(TAG, LOG_PREFIX, "notify hook callback surface = " + mSurface);
                    callback.onSurfaceReady(mSurface);
                }
            } catch (Throwable t) {
                PlayerLogger.w(TAG, LOG_PREFIX, Log.getStackTraceString(t));
            } finally {
                mSurfaceLock.unlock();
            }
        }
    }

    private WeakReference<ITextureListener> mTextureListenerRef;

    @Override
    public void setTextureListener(ITextureListener listener) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setTextureListener: " + listener);
        mTextureListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void setRenderSizeParam(final RenderSizeParam param) {
        if (param != null && !param.equals(mRenderSizeParam)) {
            final RenderSizeParam newParam = mRenderSizeParam = new RenderSizeParam(param);
            if (mNotifyHandler != null) {
                mNotifyHandler.post(() -> {
                    try {
                        mRenderLock.lock();

                        mVideoSrRender.setVideoSize(newParam.getVideoWidth(), newParam.getVideoHeight());
                        mVideoProgram.setVideoSize(newParam.getVideoWidth(), newParam.getVideoHeight());
                        mVideoCoordData.setContentSize(newParam.getVideoWidth(), newParam.getVideoHeight());
                        mVideoCoordData.setViewSize(newParam.getViewWidth(), newParam.getViewHeight());
                        mVideoCoordData.setDisplayRotation(newParam.getVideoRotation());
                        // 横屏视频竖屏显示，横屏适配，强制视频全屏
                        if (isVideoLandscape() && mRenderLandscapeFit) {
                            mVideoCoordData.setClipType(0);
                        } else {
                            mVideoCoordData.setClipType(newParam.getClipType());
                        }
                        mVideoCoordData.update();

                        mImageCoordData.setViewSize(newParam.getViewWidth(), newParam.getViewHeight());
                        mImageCoordData.setClipType(newParam.getClipType());
                        mImageCoordData.update();
                    } finally {
                        mRenderLock.unlock();
                    }
                    // The draw is requested after the lock is released, so the GL thread can take
                    // it right away.
                    requestRender();
                });
            }
        }

    }

    @Override
    public void notifyFirstFrameDecoded(boolean render) {
        boolean oldState = mFrameDecoded.getAndSet(render);
        PlayerLogger.i(TAG, LOG_PREFIX, "notifyFirstFrameDecoded = " + oldState + " -> " + render);
        if (!oldState && render) {
            // 首帧解码完成，触发首帧纹理上屏
            PlayerLogger.i(TAG, LOG_PREFIX, "notify fast render");
            if (mRenderFstFrameWhenStop) {
                mFstFrameBitmap = null;
                mFirstFrameBitmapCreated.compareAndSet(true, false);
            }
            requestRender();
        } else if (oldState && !render && mRenderFstFrameWhenStop) {
            requestRender();
        }
        // Any false value also clears the displayed flag, so the next capture waits for a new
        // notifyFirstFrameDisplayed.
        if (!render) {
            mFrameDisplayed.set(false);
        }
    }

    @Override
    public void notifyFirstFrameDisplayed() {
        mFrameDisplayed.set(true);
        PlayerLogger.i(TAG, LOG_PREFIX, "notifyFirstFrameDisplayed");
    }

    @Override
    public void setCoverImage(Bitmap bitmap, boolean needGauss) {
        mHasSetCoverImage = bitmap != null;
        mBgBitmap = bitmap;
        mNeedGauss = needGauss;
        loadBgImageSizeData(bitmap);
        if (mRenderFstFrameWhenStop) {
            mFstFrameBitmap = null;
            mFirstFrameBitmapCreated.compareAndSet(true, false);
        }
        requestRender();
        PlayerLogger.i(TAG, LOG_PREFIX, "setCoverImage = " + bitmap + " needGauss = " + needGauss);
    }

    /**
     * Only the bitmap's size is used here; the texture itself is created later on the GL thread.
     * For example, a 720x1280 bitmap sets the image content size to 720 by 1280 before the crop is
     * recomputed.
     */
    private void loadBgImageSizeData(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (mNotifyHandler != null) {
            mNotifyHandler.post(() -> {
                try {
                    mRenderLock.lock();
                    mImageCoordData.setContentSize(width, height);
                    mImageCoordData.update();
                } finally {
                    mRenderLock.unlock();
                }
            });
        }
    }

    @Override
    public void cleanDisplay() {
        PlayerLogger.i(TAG, LOG_PREFIX, "notify cleanDisplay: " + mRenderFstFrameWhenStop);
        mNeedCleanDisplay.compareAndSet(false, true);
        mNotDrawCover.set(false);
        if (mRenderFstFrameWhenStop) {
            mFstFrameBitmap = null;
            mFirstFrameBitmapCreated.compareAndSet(true, false);
        }
        requestRender();
    }

    @Override
    public void updateSurface() {
        PlayerLogger.i(TAG, LOG_PREFIX, "updateSurface");
        requestRender();
        mUpdateSurface.compareAndSet(false, true);
        requestRender();
    }

    public void requestRender() {
        WeakReference<GLRenderThread> ref = mGLThreadRef;
        if (ref != null) {
            GLRenderThread view = ref.get();
            if (view != null) {
                view.requestRender();
            }
        }
    }

    /**
     * Must run on the GL thread, because it creates and deletes GL textures. Cover mode and
     * first-frame mode share the single mBgTexturePair slot.
     */
    private void updateCoverImageTexture() {
        if (mHasSetCoverImage) {
            createCoverImageTexture();
        } else {
            createFstFrameTexture();
        }
    }

    private void createFstFrameTexture() {
        Bitmap fstFrameBitmap = mFstFrameBitmap;
        // Comparison is by reference, so a different Bitmap object replaces the texture even if
        // its pixels match. A null bitmap deletes the texture and leaves none.
        if (mBgTexturePair != null && mBgTexturePair.first != fstFrameBitmap) {
            PlayerLogger.i(TAG, LOG_PREFIX, "updateFstFrameImageTexture unbind:" + mBgTexturePair.first + "," + mBgTexturePair.second);
            GlTextureHelper.deleteTexture(NumberUtils.intValue(mBgTexturePair.second));
            mBgTexturePair = null;
        }
        if (mBgTexturePair == null) {
            // A recycled bitmap is not uploaded, so no background texture exists until another
            // bitmap is set.
            if (fstFrameBitmap != null && !fstFrameBitmap.isRecycled()) {
                int newTextureId = GlTextureHelper.createImageTexture(fstFrameBitmap);
                mBgTexturePair = new Pair<>(fstFrameBitmap, newTextureId);
                PlayerLogger.i(TAG, LOG_PREFIX, "updateFstFrameImageTexture new: " + mBgTexturePair.first + ", " + mBgTexturePair.second);
            }
        }
    }

    private void createCoverImageTexture() {
        Bitmap bgBitmap = mBgBitmap;
        // Follows the same reference check as the first-frame path, but uses the cover bitmap.
        if (mBgTexturePair != null && mBgTexturePair.first != bgBitmap) {
            PlayerLogger.i(TAG, LOG_PREFIX, "updateCoverImageTexture unbind:" + mBgTexturePair.first + "," + mBgTexturePair.second);
            GlTextureHelper.deleteTexture(NumberUtils.intValue(mBgTexturePair.second));
            mBgTexturePair = null;
        }
        if (mBgTexturePair == null) {
            if (bgBitmap != null && !bgBitmap.isRecycled()) {
                int newTextureId = GlTextureHelper.createImageTexture(bgBitmap);
                mBgTexturePair = new Pair<>(bgBitmap, newTextureId);
                PlayerLogger.i(TAG, LOG_PREFIX, "updateCoverImageTexture new:" + mBgTexturePair.first + "," + mBgTexturePair.second);
            }
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean render) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setRenderFstFrameWhenStop = " + render);
        mRenderFstFrameWhenStop = render;
    }

    @Override
    public void setRenderHeightFromTop(final int height) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setRenderHeightFromTop = " + height);
        if (mNotifyHandler != null) {
            mNotifyHandler.post(() -> {
                try {
                    mRenderLock.lock();
                    mVideoCoordData.setHeightFromTop(height);
                    mVideoCoordData.update();
                } finally {
                    mRenderLock.unlock();
                }
            });
        }
    }

    /**
     * Compares height divided by width against the threshold, with the test turned around for
     * rotation index 1 or 3. For example, 1920x1080 at index 0 gives 1080/1920 = 0.5625, which is
     * at most 1.33, so it is landscape; 1080x1920 at index 0 gives 1.78, so it is not. A width of
     * 0 makes the ratio infinite, or NaN when the height is also 0, and NaN fails both
     * comparisons.
     */
    private boolean isVideoLandscape() {
        boolean landscape = false;
        if (mRenderSizeParam != null) {
            int rotation = RenderCoordData.toRotationIndex(mRenderSizeParam.getVideoRotation());
            float v = mRenderSizeParam.getVideoHeight() / (0.0f + mRenderSizeParam.getVideoWidth());
            if (rotation == 0 || rotation == 2) {
                landscape = v <= landscapeThreshold;
            } else {
                landscape = v >= landscapeThreshold;
            }
        }
        return landscape;
    }

    @Override
    public void setRenderLandscapeFit(boolean render) {
        mRenderLandscapeFit = render;
    }

    @Override
    public void setBusinessInfo(Context context, String businessId, String businessValue) {
        mVideoSrRender.setBusinessInfo(context, businessId, businessValue);
    }

    @Override
    public void setZoomHeight(final int topHeight, final int bottomHeight) {
        PlayerLogger.d(TAG, LOG_PREFIX, "setZoomHeight: topHeight = " + topHeight + ", bottomHeight = " + bottomHeight);
        if (mNotifyHandler != null) {
            mNotifyHandler.post(() -> {
                try {
                    mRenderLock.lock();
                    mVideoCoordData.setZoomHeight(topHeight, bottomHeight);
                    mVideoCoordData.update();
                    requestRender();
                } finally {
                    mRenderLock.unlock();
                }
            });
        }
    }

    @Override
    public void enableZoom(final boolean enable) {
        PlayerLogger.d(TAG, LOG_PREFIX, "enableZoom:" + enable);
        if (mNotifyHandler != null) {
            mNotifyHandler.post(() -> {
                try {
                    mRenderLock.lock();
                    mVideoCoordData.enableZoom(enable);
                    mVideoCoordData.update();
                } finally {
                    mRenderLock.unlock();
                }
            });
        }
    }

    @Override
    public Bundle getFrameRenderDur() {
        float avgFrameRenderDur = -1;
        if (frameRenderCnt > 0) {
            avgFrameRenderDur = (frameRenderDur + 0.0f) / frameRenderCnt;
        }
        Bundle bundle = new Bundle();
        bundle.putFloat("max_frame_render_dur", maxFrameRenderDur);
        bundle.putFloat("avg_frame_render_dur", avgFrameRenderDur);
        bundle.putFloat("render_use_sr", mVideoSrRender.isSrRendering() ? 1.0f : 0.0f);
        bundle.putFloat("sr_cnt", SRSessionManager.getInstance().getSRSessionCnt());
        bundle.putFloat("sr_render_diff_frames", mVideoSrRender.getSRRenderDiffFrames());
        frameRenderDur = 0;
        frameRenderCnt = 0;
        maxFrameRenderDur = 0;
        return bundle;
    }

    @Override
    public void setNotDrawCoverImage() {
        mNotDrawCover.set(true);
    }

    /**
     * The Message.what value that doHandle acts on; any other message is ignored.
     */
    public static final int RENDER_COMMAND_SET_SURFACE_LISTENER = 1001;
    /**
     * Bundle keys used in the data handed to ITextureListener.onTextureData.
     */
    private static final String KEY_TEXTURE_ID = "texture_id";
    private static final String KEY_TEXTURE_HEIGHT = "texture_height";
    private static final String KEY_TEXTURE_WIDTH = "texture_width";
}
