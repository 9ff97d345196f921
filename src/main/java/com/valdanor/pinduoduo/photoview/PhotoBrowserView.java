/*
 * A zoomable photo view that picks its scale type from the image's proportions each time a new
 * image is set. Each setImage* override first defers to the parent and then calls updateScaleType.
 * That method measures at once if the view already has a width, or otherwise waits for the next
 * layout pass.
 */
package com.valdanor.pinduoduo.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoView;

public class PhotoBrowserView extends PhotoView {

    public PhotoBrowserView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PhotoBrowserView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void a() {
        super.a();
        if (a != null) {
            a.c(false);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateScaleType();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateScaleType();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateScaleType();
    }

    private void updateScaleType() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // A zero width means the view has not been laid out yet, so the ratio cannot be computed
        // yet.
        if (getWidth() != 0) {
            chooseScaleType(drawable);
        } else {
            // One-shot listener: it runs on the first layout change, then removes itself so later
            // layouts keep the chosen type. It applies the drawable captured here, not whatever is
            // set later.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    chooseScaleType(drawable);
                    removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * 根据图片宽高以及 View 宽高决定 View 的 ScaleType
     */
    private void chooseScaleType(Drawable drawable) {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        // Height the image would have if scaled to the content width. Example: a 500x1500 image in
        // a 1000-wide view gives 1500*1000/500 = 3000.
        float drawableRatio = drawableHeight*viewWidth / (drawableWidth*1.0f);

        // Continuing the example, 3000 >= a 1600 content height selects CENTER_CROP. A wide image
        // such as 1500x500 gives 333, which is below 1600, so it is fitted whole.
        if (drawableRatio >= viewHeight) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
