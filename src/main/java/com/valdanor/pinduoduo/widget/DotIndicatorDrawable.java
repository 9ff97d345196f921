/*
 * Draws a horizontal row of filled circles, one per item, with the selected index in one color and
 * the rest in another, and draws nothing when there are fewer than two items. Setters change
 * geometry, colors, count or selection and then request a redraw. Each draw resizes the bounds to
 * fit the row exactly, and the optional listener is told of the new size.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class DotIndicatorDrawable extends Drawable {
    private int itemCount;
    private int selectedPosition;
    private float radius;
    private float density;
    private float width, height;
    private float spacing;
    private int unselectedColor = Color.WHITE;
    private int selectedColor = SafeFormatUtils.safeParseColor("#fe0100");
    private Paint paint = new Paint();
    private OnBoundsChangedListener boundsListener;

    public DotIndicatorDrawable(Context context) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Sizes follow the scaled density, so the dots track the user's font scale; at 2.0 the
        // default radius is 10 px and the spacing 40 px.
        density = context.getResources().getDisplayMetrics().scaledDensity;
        radius = 10 * density / 2;
        spacing = 20 * density;
    }

    @Override
    public void draw(Canvas canvas) {
        if (itemCount <= 1)
            return;
        for (int i = 0; i < itemCount; ++i) {
            if (i == selectedPosition) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(unselectedColor);
            }
            // Each dot takes one diameter plus one gap, so with radius 10 and spacing 40 the
            // centers fall at 10, 70 and 130.
            float cx = radius + (2 * radius + spacing) * i;
            float cy = radius;
            canvas.drawCircle(cx, cy, radius, paint);
        }
        // Resize to fit all dots in a single row.
        width = 2 * radius * itemCount + spacing * (itemCount - 1);
        height = 2 * radius;
        // Three such dots give a width of 2*10*3 + 40*2 = 140 and a height of 20. The listener
        // learns the size only after a draw, and Drawable skips onBoundsChange when the bounds are
        // unchanged.
        setBounds(0, 0, (int) width, (int) height);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (boundsListener != null) {
            boundsListener.onBoundsChanged(bounds);
        }
    }

    public interface OnBoundsChangedListener {
        void onBoundsChanged(Rect bounds);
    }

    public void setBoundsListener(OnBoundsChangedListener listener) {
        this.boundsListener = listener;
    }

    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        invalidateSelf();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidateSelf();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        invalidateSelf();
    }

    public void setCount(int count) {
        itemCount = count;
        invalidateSelf();
    }

    public void setSelectedPosition(int position) {
        // Wraps the position into range, so 5 with 3 items becomes 2; with no items the value is
        // stored unchanged.
        selectedPosition = itemCount > 0 ? position % itemCount : position;
        invalidateSelf();
    }


}
