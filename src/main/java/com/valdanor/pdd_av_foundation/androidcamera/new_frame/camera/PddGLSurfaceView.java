/*
 * OpenGL ES 2 camera preview view that renders only on request and sizes itself during
 * measurement. If preLimitRatio is set, it forces that width/height ratio; otherwise it applies
 * aspectRatio (height over width) according to previewPolicy. Both measure paths share
 * surfaceSize, layoutSize and originViewSize, which record the incoming measured size, the size
 * this view last chose, and the raw size whenever the parent's measurement differs from that
 * choice. Touch, pause/resume and detach are forwarded to a CameraEventListener, with touches
 * copied and delivered on the GL thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.new_frame.camera;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.util.ScreenUtil;
import com.valdanor.pdd_av_foundation.androidcamera.new_frame.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.PixelSize;

public class PddGLSurfaceView extends GLSurfaceView {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PixelSize viewSize;

    private PixelSize surfaceSize = new PixelSize(0, 0);
    private PixelSize layoutSize = new PixelSize(0, 0);
    // 进入onMeasure前的view原始尺寸
    private PixelSize originViewSize;

    protected float aspectRatio;
    private int previewPolicy;
    protected PixelSize preLimitRatio;
    private boolean renderFirst;

    private CameraEventListener eventListener;

    /**
     * GLSurfaceView requires the client version and config chooser to be set before setRenderer
     * and the render mode after it, so this call order must be kept.
     */
    public void setCameraRenderer(Renderer mRenderer) {
        Logger.i("PddGLSurfaceView", "setCameraRenderer");
        this.setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil,
        // matching the RGBA_8888 format set on the holder.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.getHolder().setFormat(PixelFormat.RGBA_8888);
        this.setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, not continuously.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Asks the view to keep the EGL context through onPause so GL resources need not be
        // recreated on resume.
        setPreserveEGLContextOnPause(true);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The limit ratio takes priority only when both of its sides are positive, which also
        // keeps measurePreRatio from dividing by zero.
        if (preLimitRatio != null && preLimitRatio.getHeight() > 0 && preLimitRatio.getWidth() > 0) {
            measurePreRatio();
        } else {
            measureDefault();
        }
    }

    private void measureDefault() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Logger.d("PddGLSurfaceView", "OnMeasure before w " + width + " h " + height);

        // When renderFirst is false, the fresh measurement is compared with the last chosen layout
        // size; when it is true, the previous measurement is compared first and only then updated.
        // Example: if the last layout was 1080x1920 and the parent now measures 1080x2340,
        // originViewSize becomes 1080x2340.
        if (!renderFirst) {
            surfaceSize.setSize(width, height);
            if (!layoutSize.equals(surfaceSize)) {
                if (originViewSize == null) {
                    originViewSize = new PixelSize(width, height);
                } else {
                    originViewSize.setSize(width, height);
                }
            }
        } else {
            if (!layoutSize.equals(surfaceSize)) {
                if (originViewSize == null) {
                    originViewSize = new PixelSize(width, height);
                } else {
                    originViewSize.setSize(width, height);
                }
            }
            surfaceSize.setSize(width, height);
        }

        Logger.d("PddGLSurfaceView", "OnMeasure origin " + originViewSize);

        // aspectRatio is height divided by width. Example: with a ratio of 16/9, policy 0 turns
        // width 1080 into height 1920, and policy 1 turns height 1920 into width 1080. A ratio of
        // 0 or less, or an unknown policy, keeps the measured size.
        if (aspectRatio > 0) {
            switch (this.previewPolicy) {
                // fit width to height
                case 1:
                    width = (int) (height * 1.0f / aspectRatio);
                    break;
                // fit height to width
                case 0:
                    height = (int) (width * aspectRatio);
                    break;
                // keep inside the measured bounds
                case 2:
                    // Policy 2 grows one side, so the result is never smaller than the measured
                    // size in either dimension. Example: measured 1080x1920 with ratio 2.0 gives
                    // tempWidth 960, below 1080, so the height becomes 2160.
                    int tempWidth = (int) (height * 1.0f / aspectRatio);

                    if (tempWidth < width) {
                        height = (int) (width * aspectRatio);
                    } else {
                        width = tempWidth;
                    }
                    break;
                default:
                    break;
            }
        }

        updateViewSize();
        // layoutSize is stored so the next measure pass can tell whether the parent imposed a
        // different size.
        layoutSize.setSize(width, height);
        setMeasuredDimension(width, height);

        Logger.i("PddGLSurfaceView", "onMeasureDefault " + "width:" +
                width + " " + "height:" + height);
    }

    /**
     * Here the ratio is width divided by height, the inverse of aspectRatio, and previewPolicy is
     * ignored. Example: a limit of 3x4 on a 1080x2340 measure gives ratio 0.75 and a result of
     * 1080x1440; a landscape 2340x1080 measure gives 810x1080.
     */
    private void measurePreRatio() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (!renderFirst) {
            surfaceSize.setSize(width, height);
            if (!layoutSize.equals(surfaceSize)) {
                if (originViewSize == null) {
                    originViewSize = new PixelSize(width, height);
                } else {
                    originViewSize.setSize(width, height);
                }
            }
        } else {
            if (!layoutSize.equals(surfaceSize)) {
                if (originViewSize == null) {
                    originViewSize = new PixelSize(width, height);
                } else {
                    originViewSize.setSize(width, height);
                }
            }
            surfaceSize.setSize(width, height);
        }

        float ratio = ((float) preLimitRatio.getWidth()) / preLimitRatio.getHeight();
        if (width <= height) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }

        updateViewSize();
        layoutSize.setSize(width, height);
        setMeasuredDimension(width, height);

        Logger.i("PddGLSurfaceView", "onMeasurePreRatio " + "width:" +
                width + " " + "height:" + height);
    }

    public void updateViewSize() {
        // The update is posted to the main looper, so getWidth and getHeight are read after the
        // current layout work rather than from the values just measured.
        mainHandler.post(() -> {
            viewSize = new PixelSize(getWidth(), getHeight());
            Logger.d("PddGLSurfaceView", "View size is " + viewSize);
        });
    }

    /**
     * Falls back to the screen size when no size has been captured yet, when onPause has cleared
     * it, or when either side is zero.
     */
    private void ensureViewSize() {
        if (viewSize == null || viewSize.getWidth() == 0 || viewSize.getHeight() == 0) {
            viewSize = ScreenUtil.getScreenSize(getContext());
            Logger.i("PddGLSurfaceView", "View size is null and set to ScreenSize");
        }
    }

    public void setPreviewPolicy(int policy) {
        Logger.i("PddGLSurfaceView", "setPreviewPolicy:" + policy);
        // Takes effect at the next measure pass; unlike the ratio setters, it does not request a
        // layout itself.
        this.previewPolicy = policy;
    }

    public void setAspectRatio(final float aspectRatio) {
        Logger.i("PddGLSurfaceView", "setAspectRatio:" + aspectRatio);
        this.aspectRatio = aspectRatio;
        // requestLayout is posted to the main looper, so the relayout runs on the UI thread
        // whichever thread calls this setter.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public void setPreLimitRatio(final PixelSize limitRatio) {
        Logger.i("PddGLSurfaceView", "setPreLimitRatio:" + limitRatio);
        this.preLimitRatio = limitRatio;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (eventListener != null) {
            eventListener.onViewDetached();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The framework may recycle the original event after dispatch returns, so a copy is what
        // queueEvent hands to the listener on the GL thread.
        final MotionEvent eventCopy = MotionEvent.obtain(event);
        queueEvent(() -> {
            if (eventListener != null) {
                eventListener.onTouchEvent(eventCopy);
            }
        });
        // Every touch is reported as consumed, even when no listener is set.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("PddGLSurfaceView", "onResume");
        if (eventListener != null) {
            eventListener.onPauseStateChanged(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i("PddGLSurfaceView", "onPause");
        // Clearing the cached size makes getViewSize fall back to the screen size until
        // updateViewSize runs again.
        viewSize = null;
        if (eventListener != null) {
            eventListener.onPauseStateChanged(true);
        }
    }

    public PixelSize getViewSize() {
        ensureViewSize();
        return viewSize;
    }

    /**
     * Returns null until a measure pass has recorded a size.
     */
    public PixelSize getOriginViewSize() {
        return originViewSize;
    }

    protected PddGLSurfaceView() {
        super(null);
    }
}
