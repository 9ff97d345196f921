/*
 * Shows a message as an overlay added to an Activity's DecorView instead of as a system toast.
 * obtainToastView finds or creates one ToastView child of the decor FrameLayout, keeps it as the
 * top-most child and clears its previous content. showCustomToast then builds content through a
 * ToastViewCreator, sets the message and margins on its dialog_toast_text TextView, and calls
 * show. show adds the content and schedules hideTask to remove it after the duration, while a
 * LayoutTransition fades and slides content in and fades it out. A non-Activity context, or a
 * decor view that is not a FrameLayout, shows nothing.
 */
package com.valdanor.foundation.basekit.toast;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 在Activity的DecorView中显示的Toast
 */
public final class ToastView extends RelativeLayout {

    /**
     * showCustomToast needs the returned view to contain a TextView with id dialog_toast_text
     * whose layout params are RelativeLayout.LayoutParams.
     */
    public interface ToastViewCreator {
        View createToastView(Context context, ViewGroup parent);
    }

    /**
     * Values are milliseconds used as the hide delay; SOURCE retention keeps the annotation out of
     * the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
        int DURATION_SHORT = 1500;
        int DURATION_LONG = 2000;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();
    /**
     * One Runnable instance is kept so that removeCallbacks can cancel exactly the scheduled hide.
     */
    private Runnable hideTask = this::dismiss;

    private View contentView;
    private int duration = Duration.DURATION_SHORT;

    private ToastView(Context context) {
        this(context, null);
    }

    private ToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // These are raw pixels, not dip.
        setPadding(25, 0, 25, 0);

        // Appearing children fade in over 150 ms while sliding up 10 px; disappearing children
        // fade out over 100 ms. LayoutTransition sets each animator's target to the child.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimator(LayoutTransition.APPEARING, getAppearingAnimation());
        layoutTransition.setDuration(LayoutTransition.APPEARING, 150);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, getDisappearingAnimation());
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 100);
        setLayoutTransition(layoutTransition);
    }

    private Animator getAppearingAnimation() {
        AnimatorSet as = new AnimatorSet();
        as.playTogether(
            ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f),
            ObjectAnimator.ofFloat(null, "translationY", 10.0f, 0.0f));
        return as;
    }

    private Animator getDisappearingAnimation() {
        AnimatorSet as = new AnimatorSet();
        as.playTogether(
            ObjectAnimator.ofFloat(null, "alpha", 1.0f, 0.0f));
        return as;
    }

    private static ToastViewCreator defaultCreator = ToastView::createDefaultView;

    private static View createDefaultView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.app_toast_activity_toast_default, parent, false);
    }

    /**
     * Only stores the view; show is what adds it to this layout.
     */
    private ToastView setContentView(View view) {
        this.contentView = view;
        return this;
    }

    private String toastMsg;

    public String getToastMsg() {
        return toastMsg;
    }

    public ToastView setToastMsg(String toastMsg) {
        this.toastMsg = toastMsg;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public ToastView setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Does nothing without content; each call adds the content again and schedules one hide after
     * duration ms.
     */
    public void show() {
        if (contentView != null) {
            addView(contentView);
            handler.postDelayed(hideTask, duration);
        }
    }

    /**
     * Removing the children plays the disappearing fade, while the ToastView itself stays attached
     * to the decor view.
     */
    public void dismiss() {
        handler.removeCallbacks(hideTask);
        removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending hide so that it does not run once the overlay has left its window.
        handler.removeCallbacks(hideTask);
        super.onDetachedFromWindow();
    }

    /**
     * 显示文字
     */
    public static void showText(Context context, String text) {
        showTextWithGravity(context, text, Gravity.CENTER);
    }

    public static void showTextWithGravity(Context context, String text, int gravity) {
        showCustomToast(context, text, Duration.DURATION_SHORT, defaultCreator, gravity, null);
    }

    /**
     * 支持自定义的Toast view样式
     */
    public static void showCustomToast(Context context, String message, int duration, ToastViewCreator creator,
        int gravity, ToastUtil.ToastMargins toastMargins) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ToastView toast = obtainToastView(context);
        if (toast == null) {
            return;
        }

        // The overlay fills the window, so its gravity decides where the content sits on screen.
        toast.setGravity(gravity);

        View contentView = creator.createToastView(toast.getContext(), toast);
        TextView textView = contentView.findViewById(R.id.dialog_toast_text);
        SafeCollections.setText(textView, message);

        // The cast holds when the text view is the content root inflated with this ToastView as
        // its parent, as the default creator does.
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        if (toastMargins == null) {
            // Without custom margins, TOP places the text 10% of the screen height minus 15dp from
            // the top, and BOTTOM places it 10% plus 15dp from the bottom. For example, at 2000 px
            // and 15dp = 45 px these give 155 and 245. Other vertical gravities keep their
            // margins. The Activity cast holds because obtainToastView returns non-null only for
            // an Activity.
            int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (verticalGravity == Gravity.TOP) {
                params.topMargin = (int) (ScreenUtil.getFullScreenHeight((Activity) context) * 0.1 - ScreenUtil.dip2px(15));
            } else if (verticalGravity == Gravity.BOTTOM) {
                params.bottomMargin = (int) (ScreenUtil.getFullScreenHeight((Activity) context) * 0.1 + ScreenUtil.dip2px(15));
            }
        } else {
            params.topMargin = toastMargins.getTopMargin();
            params.bottomMargin = toastMargins.getBottomMargin();
            params.leftMargin = toastMargins.getLeftMargin();
            params.rightMargin = toastMargins.getRightMargin();
        }
        textView.setLayoutParams(params);
        // addView rejects a child that already has a parent, so a reused content view is detached
        // first.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        toast.setContentView(contentView).setDuration(duration).setToastMsg(message).show();
    }

    private static ToastView obtainToastView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;
        View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof FrameLayout)) {
            return null;
        }
        FrameLayout rootView = (FrameLayout) decorView;
        ToastView toastView = null;
        int count = rootView.getChildCount();
        // The first ToastView found is reused, so each window keeps a single overlay.
        for (int i = 0; i < count; i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ToastView) {
                toastView = (ToastView) childView;
                break;
            }
        }
        if (toastView == null) {
            toastView = new ToastView(rootView.getContext());
        }
        // A new or buried overlay is moved to the end of the child list with MATCH_PARENT size so
        // it draws above all window content; removeView is a no-op for a new one.
        if (rootView.getChildAt(rootView.getChildCount() - 1) != toastView) {
            rootView.removeView(toastView);
            rootView.addView(toastView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Clears the previous message and cancels its hide timer, so the new message gets its full
        // duration.
        toastView.dismiss();
        return toastView;
    }

}
