/*
 * Base for loading overlays: subclasses give a layout id and find the icon and optional message
 * views. attach inflates the layout into the container, show makes it visible and spins the icon,
 * and hide stops the animation and sets it GONE. show and hide do nothing if attach never inflated
 * a view.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;

public abstract class ProgressView {
    protected View rootView;
    protected ViewGroup container;
    protected TextView messageView;
    protected ImageView iconView;

    public void attach(ViewGroup container, String message) {
        // Any failure is printed and swallowed, which can leave the fields only partly set.
        try {
            this.container = container;
            // Inflated with attachToRoot false so the view is added once below, with its own
            // full-size params.
            rootView = LayoutInflater.from(container.getContext()).inflate(getLayoutId(), container, false);
            iconView = findImageView(rootView);
            messageView = findTextView(rootView);
            setMessage(message);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            container.addView(rootView, flp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract int getLayoutId();

    protected abstract ImageView findImageView(View rootView);

    protected abstract TextView findTextView(View rootView);

    protected void setMessage(String message) {
        if (messageView != null) {
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.setText(messageView, message);
        }
    }

    public void show() {
        if (rootView == null) {
            return;
        }
        com.valdanor.pinduoduo.aop_defensor.SafeCollections.setVisibility(rootView, View.VISIBLE);
        Animation anim = null;
        // An animation already on the icon is reused; otherwise the rotate animation is loaded
        // from resources.
        if (iconView != null) {
            anim = iconView.getAnimation();
        }

        if (anim == null) {
            Context context = rootView.getContext();
            if (context != null) {
                anim = AnimationUtils.loadAnimation(context, R.anim.uikit_rotate_animation);
            }
        }

        if (anim != null && iconView != null) {
            iconView.startAnimation(anim);
        }

    }

    public void hide() {
        // Acts only on a visible overlay; the view stays in the container and is just set to GONE.
        if (container != null && rootView != null && rootView.getVisibility() == View.VISIBLE) {
            Animation anim = iconView != null ? iconView.getAnimation() : null;
            if (anim != null) {
                anim.cancel();
            }
            com.valdanor.pinduoduo.aop_defensor.SafeCollections.setVisibility(rootView, View.GONE);
        }
    }
}
