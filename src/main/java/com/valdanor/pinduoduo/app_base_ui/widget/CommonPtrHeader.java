/*
 * Pull-to-refresh header for the cube PtrFrameLayout that spins a loading icon. The frame calls
 * onUIRefreshBegin to start the rotation and onUIRefreshComplete to cancel it; the reset, prepare
 * and position callbacks do nothing. Both constructors inflate the header layout into this frame
 * and keep a reference to its icon.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.deliver.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * 下拉刷新header
 */
public class CommonPtrHeader extends FrameLayout implements PtrUIHandler {

  private ImageView loadingIcon;

  public CommonPtrHeader(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public CommonPtrHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    loadingIcon = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.common_view_header_pull_refresh, this).findViewById(R.id.loading_icon);
  }

  /**
   * Any unfinished rotation is cancelled first. A fresh animation is then loaded from resources on
   * every call, so each refresh starts from the beginning.
   */
  public void startRotation() {
    if (loadingIcon.getAnimation() != null && !loadingIcon.getAnimation().hasEnded()) {
      loadingIcon.getAnimation().cancel();
    }

    Animation rotationAni = AnimationUtils.loadAnimation(getContext(), R.anim.common_rotate_animation);
    loadingIcon.startAnimation(rotationAni);
  }

  /**
   * Does nothing when the icon has no animation attached.
   */
  public void stopRotation() {
    if (loadingIcon.getAnimation() != null) {
      loadingIcon.getAnimation().cancel();
    }
  }

  @Override
  public void onUIReset(PtrFrameLayout frame) {

  }

  @Override
  public void onUIRefreshBegin(PtrFrameLayout frame) {
    startRotation();
  }

  @Override
public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

  }

  @Override
public void onUIRefreshPrepare(PtrFrameLayout frame) {

  }

  @Override
public void onUIRefreshComplete(PtrFrameLayout frame) {
    stopRotation();
  }
}
