/*
 * Shows either the plain image or a circular progress ring, depending on fixMode. Modes 0 and 2
 * use normal ImageView drawing. Any other value paints a light background circle with a green arc
 * on top. setFixMode and setPercent store the value and call postInvalidate so onDraw repaints.
 * Every constructor reads the stroke width and radius from dimension resources, replacing the
 * field defaults.
 */
package com.valdanor.pinduoduo.safemode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixImageView extends ImageView {
    private Paint paint;
    private RectF progressRect;

    /**
     * percent is read as a fraction of 100 when it is turned into the arc's sweep angle.
     */
    private int fixMode = 0;
    private float percent = 0;

    private int backgroundColor = Color.parseColor("#fafafa");
    private int progressColor = Color.parseColor("#37ba38");

    private int strokeWidth = 24;
    private int radius = 200;

    public FixImageView(Context context) {
        super(context);
        readDimens(context);
    }

    public FixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readDimens(context);
    }

    public FixImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readDimens(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fixMode == 0 || fixMode == 2) {
            super.onDraw(canvas);
            return;
        }

        // The center uses half the width on both axes. Example: width 400, radius 200 and stroke
        // 24 give r = 176 and bounds 24 to 376 on each side.
        int width = getWidth() / 2;
        int r = radius - strokeWidth;

        // The paint and arc rect are created on the first ring draw; the bounds are updated on every draw.
        if (paint == null) {
            paint = new Paint();
            progressRect = new RectF();
        }
        progressRect.set(width - r, width - r, width + r, width + r);

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawCircle(width, width, r, paint);

        paint.setColor(progressColor);
        // The arc starts at 270 degrees, the top of the circle, and sweeps clockwise; percent 25
        // gives a 90 degree arc.
        canvas.drawArc(progressRect, 270, percent / 100 * 360, false, paint);
    }

    public int getFixMode() {
        return fixMode;
    }

    public void setFixMode(int fixMode) {
        this.fixMode = fixMode;
        postInvalidate();
    }

    public void setPercent(float percent) {
        this.percent = percent;
        postInvalidate();
    }

    /**
     * Unlike the other setters this does not invalidate, so the new radius shows only on the next
     * draw. readDimens has already run in the constructor, so a value set here is kept.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    private void readDimens(Context context) {
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.lib_safe_mode_stroke_width);
        radius = context.getResources().getDimensionPixelSize(R.dimen.lib_safe_mode_radius);
    }
}
