/*
 * A SurfaceView that resizes its measured box to a set height-to-width ratio; setAspectRatio
 * stores the ratio and asks for a new layout.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.valdanor.core.log.Logger2;

public class CaptureSurfaceView extends SurfaceView {
    private float aspectRatio = 0;

    public CaptureSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // One side grows so the box covers the measured area. Measured 1000x1800 at ratio 2 gives
        // rh 900, below 1000, so h becomes 2000. A ratio of 0 or less keeps the size from super.
        if (aspectRatio > 0) {
            int rh = (int) (1.f * h / aspectRatio);
            if (rh < w) {
                h = (int) (w * aspectRatio);
            } else {
                w = rh;
            }
        }
        setMeasuredDimension(w, h);
        Logger2.info("CaptureSurfaceView", "OnMeasure after w " + w + " h " + h);
    }


}
