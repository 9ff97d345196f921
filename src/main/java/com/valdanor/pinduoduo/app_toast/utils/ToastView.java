/*
 * A toast view whose content comes from a replaceable factory that by default inflates a layout
 * resource. It also provides fade-in and fade-out animations and clears a pending hide action when
 * the view is detached.
 */
package com.valdanor.pinduoduo.app_toast.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.app_toast.ToastViewFactory;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ToastView extends RelativeLayout {

    /**
     * The default factory inflates the default toast layout without attaching it to parent.
     */
    private static ToastViewFactory factory = (Context context, ViewGroup parent) -> inflateDefaultView(context, parent);

    private PddHandler handler;
    private CharSequence message;
    private int duration;
    private Runnable hideRunnable;


    private static View inflateDefaultView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context)
            .inflate(R.layout.app_toast_activity_toast_default, parent, false);
    }

    /**
     * Fades in while sliding up 10 pixels of translationY. The animators are built with a null
     * target, so a target must be set on the set before it starts.
     */
    private Animator getAppearingAnimation() {
        AnimatorSet appearingSet = new AnimatorSet();
        appearingSet.playTogether(ObjectAnimator.ofFloat(null, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(null, "translationY", 10f, 0f));
        return appearingSet;
    }

    /**
     * Only alpha changes, from 1 to 0, with no movement; this set is also built without a target.
     */
    private Animator getDisappearingAnimation() {
        AnimatorSet disappearingSet = new AnimatorSet();
        disappearingSet.playTogether(ObjectAnimator.ofFloat(null, "alpha", 1f, 0f));
        return disappearingSet;
    }

    public CharSequence getToastMsg() {
        return message;
    }

    public int getDuration() {
        return duration;
    }


    @Override
    protected void onDetachedFromWindow() {
        /*
         * Run the hide action right away and drop its scheduled callback.
         */
        if (hideRunnable != null) {
            hideRunnable.run();
            // Removing the posted callback after running it directly keeps the same hide action
            // from running a second time later.
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
            }
        }

        super.onDetachedFromWindow();
    }

    /**
     * SOURCE retention means the annotation serves only compile-time checks and is not kept in
     * class files; the constants are the two durations it offers.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
        int DURATION_SHORT = 1500;
        int DURATION_LONG = 2000;
    }

    protected ToastView() {
        super(null);
    }

}
