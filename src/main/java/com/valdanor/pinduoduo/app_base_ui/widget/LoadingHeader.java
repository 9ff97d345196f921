/*
 * Pull-to-refresh header that spins an image while loading. initView adds the inflated layout
 * centred in a fixed 26 dp square. startLoading and stopLoading start and cancel a rotate
 * animation on that image and keep the loading flag in step.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.deliver.R;

public class LoadingHeader extends FrameLayout {

    private ImageView loadingImage;
    /**
     * Reflects only the last start or stop call, not whether the animation is still running.
     */
    private boolean loading = false;

    public LoadingHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadingHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    protected void initView(Context context) {
        // Inflated without a parent, so the layout root's own params are dropped. The params built
        // below decide size and position.
        View view = LayoutInflater.from(context).inflate(R.layout.app_base_view_header_pull_refresh, null);
        loadingImage = (ImageView) view.findViewById(R.id.header_loading_view);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(dpToPx(26.0f), dpToPx(26.0f));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = dpToPx(2.0f);
        layoutParams.topMargin = dpToPx(2.0f);
        this.addView(view, layoutParams);

    }

    public void setLoadingImage(int resID) {
        if (loadingImage != null) {
            loadingImage.setImageResource(resID);
        }
    }

    public void startLoading() {
        this.loading = true;
        // Any running animation is cancelled before a fresh one is loaded, so repeated calls
        // restart the spin from the beginning.
        if (loadingImage != null && loadingImage.getAnimation() != null && !loadingImage.getAnimation().hasEnded()) {
            loadingImage.getAnimation().cancel();
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.app_base_rotate_animation);
        loadingImage.startAnimation(animation);
    }

    public void stopLoading() {
        this.loading = false;
        if (loadingImage != null && loadingImage.getAnimation() != null) {
            loadingImage.getAnimation().cancel();
        }
    }

    public ImageView getLoadingImage() {
        return loadingImage;
    }

    public boolean isLoading() {
        return loading;
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 26 dp
        // at density 2.75 is 71.5 + 0.5, which gives 72 px.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }
}
