/*
 * Renders video on a SurfaceView driven by a GL thread, handing sizes, rotation, fill mode,
 * first-frame and display events and snapshots to a RenderStateHandler created in init. Each
 * delegating method checks the handler's type first, so with any other handler the call does
 * nothing and snapshot requests answer null. In single-surface mode, attaching to a window
 * schedules a delayed task that marks the surface created, enables render notification and asks
 * the GL thread to draw, and detaching cancels it. On Android 10 and 11 an optional proxy helper
 * can be attached and kept in step with the log prefix.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseSurfaceView;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AbTest;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeNumber;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class GLRenderSurfaceView extends GLBaseSurfaceView implements IRenderView {

  private static final String TAG = "GLRenderSurfaceViewV2";
  // 首帧延迟显示时间
  private static final int delayShowFstFrameTime = SafeNumber.parseInt(AbTest.instance().getAbId("delay_show_fst_fram_0670", "0"));

  private boolean mUseSingleSurfaceView;

  // SurfaceView 代理开关
  private boolean mSurfaceViewProxy = InnerPlayerGreyUtil.isABWithMemCache("ab_surfaceview_proxy_0675", false);
  private SurfaceViewProxyHelper surfaceViewProxyHelper;

  /**
   * Runs on the UI task queue only in single-surface mode; when the handler has no GL thread yet,
   * only the two flags change.
   */
  private Runnable mRenderNotifyRunnable = new Runnable() {
    @Override
    public void run() {
      mStateHandler.setViewSurfaceCreated(true);
      mStateHandler.setNeedRenderNotify(GLRenderSurfaceView.this, true);

      // 主动触发绘制
      GLThread glThread = mStateHandler.getGLThread();
      if (glThread != null) {
        glThread.requestRender();
      }
    }
  };

  public GLRenderSurfaceView(Context context) {
    super(context);
  }

  public GLRenderSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GLRenderSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  /**
   * The flag is read again in onAttachedToWindow and onDetachedFromWindow, so changing it while
   * attached can leave a posted task that detach will not cancel.
   */
  public void setUseSingleSurfaceView(boolean useSingleSurfaceView) {
    this.mUseSingleSurfaceView = useSingleSurfaceView;
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setUseSingleSurfaceView(useSingleSurfaceView);
    }
  }


  @Override
  protected void init() {

    mStateHandler = new RenderStateHandler();

    getHolder().setFormat(PixelFormat.OPAQUE);

    // Registered after the handler is assigned, so the handler already exists when holder
    // callbacks arrive.
    getHolder().addCallback(this);
  }


  /**
   * The helper is created once and reused, but attach runs on every qualifying call; any Throwable
   * from creating or attaching it propagates to the caller.
   */
  public void setSurfaceViewProxyHelper() throws Throwable{
    // 仅 Android 10/11 设置代理
    if (mSurfaceViewProxy && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R)) {
      if (surfaceViewProxyHelper == null) {
        surfaceViewProxyHelper = new SurfaceViewProxyHelper();
      }
      surfaceViewProxyHelper.attach(this);
    }
  }


  @Override
  public void appendLog(String log) {
    // Runs after the parent call so the helper receives LOG_PREFIX as it stands once the parent
    // has handled the log.
    super.appendLog(log);

    // 同步日志前缀
    if (mSurfaceViewProxy && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && surfaceViewProxyHelper != null) {
      surfaceViewProxyHelper.setLogPrefix(LOG_PREFIX);
    }
  }


  @Override
  public void setVideoDisplayedListener(IVideoDisplayedListener listener) {
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setDisplayedListener(listener);
    }
  }

  @Override
  public void notifyFirstFrameDecoded(boolean tunnel) {
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setFirstFrameDecoded(this, tunnel);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    PlayerLogger.i(TAG, LOG_PREFIX, "onAttachedToWindow");

    // 首帧延时显示
    if (mUseSingleSurfaceView) {
      // onDetachedFromWindow removes this same runnable, so a view detached before the delay ends
      // never runs it.
      ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, "GLRenderSurfaceView#onAttachedToWindow",
          mRenderNotifyRunnable, delayShowFstFrameTime);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    PlayerLogger.i(TAG, LOG_PREFIX, "onDetachedFromWindow");

    if (mUseSingleSurfaceView) {
      ThreadPool.getInstance().removeUiTask(mRenderNotifyRunnable);
    }
  }

  @Override
  public void cleanDisPlay() {
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).clear();
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);

    PlayerLogger.i(TAG, LOG_PREFIX, "onSizeChanged = " + w + "|" + h);

    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setSurfaceSize(w, h);
    }
  }

  @Override
  public void setVideoRotation(int degrees) {

    PlayerLogger.i(TAG, LOG_PREFIX, "setVideoRotation " + degrees);

    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setVideoRotation(degrees);
    }
  }

  @Override
  public void setAspectRatio(int aspectRatio) {

    PlayerLogger.i(TAG, LOG_PREFIX, "setAspectRatio " + aspectRatio);

    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setFillMode(aspectRatio);
    }
  }

  @Override
  public void onVideoSizeChanged(int video_width, int video_height) {

    PlayerLogger.i(TAG, LOG_PREFIX, "onVideoSizeChanged " + video_width + ":" + video_height);

    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).setVideoSize(video_width, video_height);
    }
  }

  @Override
  public Bitmap getSnapshot() {

    if (mStateHandler instanceof RenderStateHandler) {
      return ((RenderStateHandler) mStateHandler).getSnapshot();
    }

    return null;
  }


  @Override
  public void getSnapshotAsync(VideoSnapShotListener listener, int mode) {

    // Without a RenderStateHandler the listener is still answered, with null, so a caller waiting
    // on it gets a reply.
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).requestSnapshot(listener, mode);
    } else {
      if (listener != null) {
        listener.getBitmap(null);
      }
    }
  }
}
