/*
 * Applies the same ratio rule as RatioImageView to a rounded image view: an exact width fixes the
 * height at width times ratio, and otherwise the given height spec is used. The ratio comes from
 * the RatioImageView attribute set or from setRatio.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.valdanor.deliver.R;

public class RatioRoundedImageView extends RoundedImageView {
    private float ratio = 1f;

    public RatioRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RatioRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Reads the RatioImageView attribute set, so both widgets accept the same image_ratio
        // attribute; when it is absent the ratio stays 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        if (a != null) {
            this.ratio = a.getFloat(R.styleable.RatioImageView_image_ratio, 1.0f);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMeasureSpecV2;
        // With an exact width, the height follows from the configured ratio
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // Example: an exact width of 200 and a ratio of 1.5 give an exact height of 300.
            heightMeasureSpecV2 = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * this.ratio), MeasureSpec.EXACTLY);
        } else {
            heightMeasureSpecV2 = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpecV2);
    }
}
