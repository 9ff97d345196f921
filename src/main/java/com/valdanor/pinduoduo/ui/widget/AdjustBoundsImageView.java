/*
 * Image view that, on KitKat and earlier, works out its own height from an exact width and the
 * bitmap's aspect ratio instead of relying on adjustViewBounds; on later versions it simply turns
 * adjustViewBounds on. Both constructors call configureBounds, which picks the mode once.
 * onMeasure then applies the fallback, and onDraw tints the image while the view is selected.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AdjustBoundsImageView extends AppCompatImageView {
    /**
     * Set only by configureBounds; when true, onMeasure computes the height itself.
     */
    private boolean useFallbackScaling = false;

    public AdjustBoundsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureBounds();
    }

    public AdjustBoundsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureBounds();
    }

    private void configureBounds() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            useFallbackScaling = true;
            setAdjustViewBounds(false);
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setAdjustViewBounds(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useFallbackScaling && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                int height = drawable.getIntrinsicHeight();
                int width = drawable.getIntrinsicWidth();
                if (width > 0 && height > 0) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    // The content width is scaled by the bitmap's height/width ratio and the
                    // padding is added back. For example, width 1080 with no padding and a 400x200
                    // bitmap gives 1080*200/400 = 540. Multiplying before dividing keeps integer
                    // precision.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (widthSize - getPaddingRight() - getPaddingLeft()) * height / width + getPaddingTop() + getPaddingBottom(),
                            MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // Draws a low-alpha black wash over the whole image as selected feedback.
            canvas.drawColor(0x0D000000);
        }
    }
}
