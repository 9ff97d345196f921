/*
 * Animates a view's layout height between two values set by setHeightRange. On each frame it
 * writes the interpolated height into the view's LayoutParams and requests a new layout.
 */
package com.valdanor.pinduoduo.app_base_ui.b;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
  private int heightDelta;
  private int startHeight = 0;
  private View targetView;

  public HeightAnimation(View targetView) {
    this.targetView = targetView;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // With start 100 and end 300 the delta is 200, so interpolatedTime 0.5 gives 100 + 0.5 × 200 =
    // 200; the int cast truncates toward zero.
    int height = (int) (this.startHeight + interpolatedTime * heightDelta);
    LayoutParams layoutParams = this.targetView.getLayoutParams();
    layoutParams.height = height;
    this.targetView.requestLayout();
  }

  /**
   * Call before starting the animation; until then the delta is 0 and the start is 0, so every
   * frame would set the height to 0.
   */
  public void setHeightRange(int start, int end) {
    this.startHeight = start;
    this.heightDelta = (end - start);
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
