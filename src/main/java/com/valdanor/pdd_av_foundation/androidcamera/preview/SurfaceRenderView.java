/*
 * GLSurfaceView that sets up an on-demand OpenGL renderer, resizes itself while being measured,
 * and forwards touch, lifecycle and surface events to a GestureListener. A positive preLimitRatio
 * fits the view to a fixed width:height pair; otherwise aspectRatio and previewPolicy decide the
 * adjusted size. Each measure pass records the parent-given size, the adjusted size and, in some
 * cases, the unadjusted origin size. It then posts a main-thread task that captures the laid-out
 * size as viewSize. getViewSize falls back to the real screen size when that capture is missing or
 * zero, as it is after onPause, and touches are handed to the listener on the GL thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.gesture.listener.GestureListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class SurfaceRenderView extends GLSurfaceView {

	private static final String TAG = "SurfaceRenderView";

	/**
	 * Main-thread handler used to read the view's size after a measure pass.
	 */
	private PddHandler handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();

	/**
	 * Applied as height per unit of width (h = aspectRatio * w); a value of zero or below leaves
	 * the measured size unchanged in measureDefault.
	 */
	protected float aspectRatio; // 宽高比
	/**
	 * Width:height pair; when both parts are positive it takes precedence over aspectRatio and
	 * previewPolicy.
	 */
	protected Size preLimitRatio;
	/**
	 * Selects the measureDefault rule; any value other than 0, 1 or 2 keeps the measured size.
	 */
	private int previewPolicy;
	/**
	 * Size captured after layout; it is null until the first capture and is cleared again in
	 * onPause.
	 */
	private Size viewSize;
	private Size measuredSize = new Size(0, 0);
	/**
	 * Adjusted size from the latest measure pass; comparing it with measuredSize shows whether
	 * that pass changed the size.
	 */
	private Size renderSize = new Size(0, 0);
	/**
	 * Unadjusted parent-given size; it stays null until a pass follows one that changed the size.
	 */
	private Size originViewSize;
	private GestureListener renderListener;

	protected SurfaceRenderView(Context context) {
		super(context);
	}

	public void setupPreviewRenderer(GLSurfaceView.Renderer renderer, int version) {
		Logger2.info(TAG, "setPreviewRenderer, version: " + version);
		// The EGL version and config must be set before setRenderer, and the render mode after it,
		// so this order is required; the config asks for 8-bit RGBA, a 16-bit depth buffer and no
		// stencil.
		setEGLContextClientVersion(version);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.RGB_888);
		setRenderer(renderer);
		// A frame is drawn only when a render is requested, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setPreserveEGLContextOnPause(true);
	}

	/**
	 * Uses OpenGL ES version 2.
	 */
	public void setGLRenderer(Renderer renderer) {
		setupPreviewRenderer(renderer, 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (preLimitRatio != null && preLimitRatio.getHeight() > 0 && preLimitRatio.getWidth() > 0) {
			measurePreRatio();
		} else {
			measureDefault();
		}
	}

	private void measureDefault() {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		Logger2.debug(TAG, "OnMeasure before w " + w + " h " + h);
		// update origin
		if (!renderSize.equals(measuredSize)) {
			if (originViewSize == null) {
				originViewSize = new Size(w, h);
			} else {
				originViewSize.renew(w, h);
			}
		}
		measuredSize.renew(w, h);
		Logger2.debug(TAG, "OnMeasure origin " + originViewSize);
		if (aspectRatio > 0) {
			// 0: 按宽计算高, 1: 按高计算宽, 2: 居中裁剪
			switch (previewPolicy) {
				case 0:
					// Example: aspectRatio 1.5 with w 1080 gives h 1620.
					h = (int) (aspectRatio * w);
					break;
				case 1:
					// Example: h 1920 with aspectRatio 1.5 gives w 1280.
					w = (int) (h * 1.0f / aspectRatio);
					break;
				case 2:
					// Takes the width implied by the height; if that is narrower than the
					// available width, the height is grown from the width instead, so the result
					// covers the whole area. Example: w 1080, h 1440, ratio 1.5 gives fixW 960,
					// which is below 1080, so h becomes 1620.
					int fixW = (int) (h * 1.0f / aspectRatio);
					if (fixW < w) {
						h = (int) (aspectRatio * w);
					} else {
						w = fixW;
					}
					break;
				default:
					break;
			}
		}
		// Posted rather than run inline, so viewSize reflects the laid-out view and not these w
		// and h values.
		initViewSize();
		renderSize.renew(w, h);
		setMeasuredDimension(w, h);
		Logger2.info(TAG, "onMeasureDefault width:" + w + " height:" + h);
	}

	private void measurePreRatio() {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (!renderSize.equals(measuredSize)) {
			if (originViewSize == null) {
				originViewSize = new Size(w, h);
			} else {
				originViewSize.renew(w, h);
			}
		}
		measuredSize.renew(w, h);
		// rt is width over height, and the longer side is shrunk to match it. Example: a 3x4 limit
		// gives rt 0.75, so w 1080 with h 1920 (w <= h) becomes h 1440.
		float rt = (float) preLimitRatio.getWidth() / preLimitRatio.getHeight();
		if (w <= h) {
			h = (int) (w / rt);
		} else {
			w = (int) (h * rt);
		}
		initViewSize();
		renderSize.renew(w, h);
		setMeasuredDimension(w, h);
		Logger2.info(TAG, "onMeasurePreRatio width:" + w + " height:" + h);
	}

	public void initViewSize() {
		// The task runs on the main thread after the current pass; until it runs, viewSize keeps
		// its previous value, which may be null.
		handler.post("SurfaceRenderView#initViewSize", this::captureViewSize);
	}

	private void captureViewSize() {
		int w = getWidth();
		int h = getHeight();
		viewSize = new Size(w, h);
		Logger2.debug(TAG, "View size is " + viewSize);
	}

	private void ensureViewSize() {
		// A null size or a zero dimension falls back to the real screen size; this covers the time
		// before the first capture and after onPause.
		if (viewSize == null || viewSize.getWidth() == 0 || viewSize.getHeight() == 0) {
			viewSize = CameraUtils.getRealScreenSize(getContext());
			Logger2.info(TAG, "View size is null and set to ScreenSize");
		}
	}

	public void setPreviewPolicy(int policy) {
		Logger2.info(TAG, "setPreviewPolicy:" + policy);
		previewPolicy = policy;
	}

	public void setAspectRatio(float ratio) {
		Logger2.info(TAG, "setAspectRatio:" + ratio);
		aspectRatio = ratio;
		// requestLayout triggers onMeasure, so the new ratio takes effect on the next pass.
		requestLayout();
	}

	public void setPreLimitRatio(Size preRatio) {
		Logger2.info(TAG, "setPreLimitRatio:" + preRatio);
		preLimitRatio = preRatio;
		requestLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		Logger2.info(TAG, "onDetachedFromWindow begin");
		// The listener gets onDown before the superclass detach and onUp after it.
		if (renderListener != null) {
			renderListener.onDown();
		}
		super.onDetachedFromWindow();
		Logger2.info(TAG, "onDetachedFromWindow end");

		if (renderListener != null) {
			renderListener.onUp();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consumes the event; the listener runs later on the GL thread, on a copy, since the
		// event itself is recycled once this returns.
		MotionEvent copy = MotionEvent.obtain(event);
		// The copy is queued to the GL thread, and the event is consumed whether or not a listener
		// is set.
		queueEvent(() -> handleTouch(copy));
		return true;
	}

	// GL线程执行
	private void handleTouch(MotionEvent event) {
		// Runs on the GL thread through queueEvent, so the listener's touch handling happens
		// there.
		if (renderListener != null) {
			renderListener.onTouch(event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger2.info(TAG, "onResume");
		if (renderListener != null) {
			renderListener.onEnabledChanged(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger2.info(TAG, "onPause");
		// Cleared so that getViewSize returns the screen size until a new layout capture runs.
		viewSize = null;
		if (renderListener != null) {
			renderListener.onEnabledChanged(false);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger2.info(TAG, "onSurfaceCreated");
		// The listener resets only after the superclass has handled the new surface.
		super.surfaceCreated(holder);
		if (renderListener != null) {
			renderListener.onReset();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger2.info(TAG, "onSurfaceDestroyed");
		if (renderListener != null) {
			// The listener is told before the superclass handles the destruction, the reverse of
			// the order in surfaceCreated.
			renderListener.onDestroy();
		}
		super.surfaceDestroyed(holder);
	}

	public Size getViewSize() {
		// Returns the captured size or, if it is missing or zero, the real screen size.
		ensureViewSize();
		return viewSize;
	}

	public Size getOriginViewSize() {
		// May be null; see measureDefault.
		return originViewSize;
	}
}
