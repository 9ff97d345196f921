/*
 * Sizes an image view so that, when its width is exact, its height becomes width times a ratio
 * taken from the image_ratio attribute or from setRatio. While the view is selected, it also
 * paints a color over the drawn image. Subclasses can set skipRatio to measure normally.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.valdanor.deliver.R;

public class RatioImageView extends AppCompatImageView {
    /**
     * Height-to-width factor; the default of 1 gives a square whenever the width is exact.
     */
    private float ratio = 1f;
    protected boolean skipRatio = false;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        if (a != null) {
            this.ratio = a.getFloat(R.styleable.RatioImageView_image_ratio, 1.0f);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMeasureSpecV2;
        if (this.skipRatio) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // With an exact width, the height follows from the configured ratio
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Example: an exact width of 300 with ratio 0.5 gives an exact height of 150; the cast
            // drops any fraction.
            heightMeasureSpecV2 = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * this.ratio), MeasureSpec.EXACTLY);
        } else {
            // Without an exact width, the parent's height spec is kept and the ratio plays no
            // part.
            heightMeasureSpecV2 = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpecV2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The color is drawn after the image, so it covers the image while the view is selected.
        if (isSelected()) {
            canvas.drawColor(getContext().getResources().getColor(R.color.app_base_shade_5per));
        }
    }

    /**
     * Takes effect on the next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
