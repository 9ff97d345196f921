/*
 * Shows at most one loading overlay in a container. show picks a ProgressStyle, checks the
 * container type, builds that style's ProgressView reflectively, then attaches and starts it. hide
 * hides it and drops the reference so show can run again.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.basekit.log.LogUtils;

/**
 * 1: ui 容器必须为FrameLayout、RelativeLayout或ConstraintLayout
 * 2: 可不用编写xml布局文件，由代码自动创建
 */
public class ProgressController {
    private ProgressView progressView;

    /**
     * Only props[0] is read; null or empty props use the transparent style, and an unknown name
     * falls back to TRANSPARENT in fromValue.
     */
    public void show(View rootView, String message, boolean shouldHitClickEvents, String... props) {
        String style = (props != null && props.length != 0) ? props[0] : ProgressStyle.TRANSPARENT.styleName;
        ProgressStyle ps = ProgressStyle.fromValue(style);
        show(rootView, message, ps, shouldHitClickEvents);
    }

    public void show(View rootView, String message, ProgressStyle style, boolean shouldHitClickEvents) {
        // A second show before hide is ignored, even with a different message or style.
        if (progressView != null) {
            return;
        }

        if (style == null) {
            style = ProgressStyle.TRANSPARENT;
        }
        if (rootView == null || rootView.getContext() == null) {
            return;
        }

        if (!(rootView instanceof FrameLayout) && !(rootView instanceof RelativeLayout) && !(rootView instanceof ConstraintLayout)) {
            LogUtils.e("container view should be FrameLayout");
            return;
        }
        // ScrollView extends FrameLayout, so it passes the check above and is rejected here.
        if (rootView instanceof ScrollView) {
            LogUtils.e("container view should not be ScrollView");
            return;
        }
        ViewGroup vg = (ViewGroup) rootView;
        progressView = createProgressView(style.viewClass, vg, message);
        // Taps are blocked only when the caller asks and the flag check also returns true.
        if (shouldHitClickEvents && isClickBanEnabled()) {
            progressView.rootView.setClickable(true);
        }
        progressView.show();
    }

    private boolean isClickBanEnabled() {
        return AbTestManager.getAbTest().isFlowControl("ab_base_ui_enable_ban_click_events_4790", false);
    }

    public void hide() {
        if (progressView != null) {
            progressView.hide();
            progressView = null;
        }
    }

    private ProgressView createProgressView(Class<? extends ProgressView> clazz, ViewGroup container, String message) {
        ProgressView v;
        try {
            // newInstance needs an accessible no-arg constructor; any failure falls back to
            // DefaultProgressView.
            v = clazz.newInstance();
        } catch (Exception ignored) {
            v = new DefaultProgressView();
        }

        v.attach(container, message);
        return v;
    }

}
