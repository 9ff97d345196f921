/*
 * Title bar with a left arrow, title text, right icon and share area. Clicks on the left-arrow and
 * right-icon ids are forwarded to a TitleBarListener, and the setters toggle the visibility or
 * text of each part. Setting the right icon text hides the right background icon.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * 通用导航栏
 */
@Deprecated
public class CommonTitleBar extends RelativeLayout implements View.OnClickListener {

  private LinearLayout shareLayout;

  private IconView rightBackgroundIcon;
  private IconView leftArrowView;
  private IconView rightIconView;
  private TextView titleView;
  private TitleBarListener listener;

  protected CommonTitleBar() {
    super(null);
  }

  /**
   * The bar acts as its own click listener. Views with other ids are ignored, and clicks do
   * nothing when no listener is set.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.left_arrow) {
      if (listener != null) {
        listener.onLeftClick(v);
      }
    } else if (v.getId() == R.id.right_icon_tv) {
      if (listener != null) {
        listener.onRightClick(v);
      }
    }
  }

  public void setTitle(String text) {
    SafeCollections.setTextSafe(this.titleView, text);
  }

  public TextView getTitleView() {
    return this.titleView;
  }

  /**
   * Hides the background icon and shows the text icon in its place.
   */
  public void setRightIconText(String text) {
    this.rightBackgroundIcon.setVisibility(View.GONE);
    this.rightIconView.setVisibility(View.VISIBLE);
    this.rightIconView.setText(text);
  }

  public void setLeftArrowVisibility(boolean visible) {
    this.leftArrowView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setShareVisibility(boolean visible) {
    this.shareLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Changes only the background icon's text and leaves its visibility as it is.
   */
  public void setRightBackgroundResource(String icon) {
    this.rightBackgroundIcon.setText(icon);
  }

  /**
   * Null or empty text is ignored and leaves the arrow's visibility unchanged; any other text also
   * makes the arrow visible.
   */
  public void setLeftIconText(String unicode) {
    if (TextUtils.isEmpty(unicode)) {
      return;
    }
    leftArrowView.setVisibility(VISIBLE);
    leftArrowView.setText(unicode);
  }

  public void setOnTitleBarListener(TitleBarListener listener) {
    this.listener = listener;
  }

  /**
   * Callback for the two clickable parts; each method receives the view that was clicked.
   */
  public interface TitleBarListener {
    void onLeftClick(View leftIcon);
    void onRightClick(View rightIcon);
  }
}
