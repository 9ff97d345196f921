/*
 * Renders video into a TextureView through the GL base class, forwarding size, rotation, fill
 * mode, first-frame and display calls to a RenderStateHandler set up in init, and doing nothing
 * when the handler has another type. The view is non-opaque and listens to its own SurfaceTexture
 * events. Snapshots go to the handler unless a per-instance flag is on, in which case the bitmap
 * is read straight from the TextureView at a size derived from video size, view size and fill
 * mode.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseTextureView;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GLRenderTextureView extends GLBaseTextureView implements TextureView.SurfaceTextureListener,
    IRenderView {


  private static final String TAG = "GLRenderTextureViewV2";
  // 开启后直接从 TextureView 截图，截图宽高依据视频宽高计算
  private boolean mTextureSnapShotUpdate = InnerPlayerGreyUtil.isABWithMemCache("ab_texture_snapshot_update_6380", false);

  public GLRenderTextureView(Context context) {
    super(context);
  }

  public GLRenderTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GLRenderTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void init() {

    super.setSurfaceTextureListener(this);
    mStateHandler = new RenderStateHandler();

    setOpaque(false);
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
  public void cleanDisPlay() {
    if (mStateHandler instanceof RenderStateHandler) {
      ((RenderStateHandler) mStateHandler).clear();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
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

    if (!(mStateHandler instanceof RenderStateHandler)) {
      if (listener != null) {
        listener.getBitmap(null);
      }

      return;
    }

    RenderStateHandler render = (RenderStateHandler) mStateHandler;

    if (mTextureSnapShotUpdate) {

      // bitmapH holds the bitmap width and bitmapV its height; both start at the video size and
      // then one side is adjusted. With a video width of 0, bitmapH stays 0 and the listener gets
      // null.
      int bitmapH = render.getVideoWidth();
      int bitmapV = render.getVideoHeight();

      float videoRatio = render.getVideoWidth() > 0 ? render.getVideoHeight()
          / ((float) render.getVideoWidth()) : 1F;
      float viewRatio = getWidth() > 0 ? getHeight() / ((float) getWidth())
          : 0F;

      // viewRatio becomes the view's aspect divided by the video's; a 1280x720 video in a
      // 1080x1920 view gives 1.7778 / 0.5625, about 3.16.
      viewRatio = viewRatio / videoRatio;

      // Fill mode 1 shrinks one side to the part of the video matching the view's shape: the
      // example becomes about 405 wide by 720 high. A view width of 0 makes viewRatio 0, the
      // height 0, and the result null.
      if (render.getFillMode() == 1) {

        if (viewRatio > 1F) {
          // 高度顶满
          bitmapH = (int) (render.getVideoWidth() / viewRatio);
        } else {
          // 宽度顶满
          bitmapV = (int) (render.getVideoHeight() * viewRatio);
        }

      } else {

        // Other fill modes enlarge one side instead, giving 1280 by about 2275 in the example; a
        // viewRatio of 0 matches neither branch and keeps the full video size.
        if (viewRatio > 1F) {
          // 宽度顶满
          bitmapV = (int) (render.getVideoHeight() * viewRatio);
        } else if (viewRatio > 0F) {
          // 高度顶满
          bitmapH = (int) (render.getVideoWidth() / viewRatio);
        }

      }

      // 宽高有效时才截图
      if (bitmapH > 0 && bitmapV > 0) {
        // This is reached only when both sides are positive. Otherwise the listener gets null.
        listener.getBitmap(super.getBitmap(bitmapH, bitmapV));

      } else if (listener != null) {
        listener.getBitmap(null);
      }
    } else {
      // The handler receives mode unchanged and produces the bitmap for the listener itself.
      render.requestSnapshot(listener, mode);
    }

  }
}
