/*
 * Draws a dashed line along one axis. onMeasure keeps the padded-in length of that axis and sets
 * the other side to the dash thickness. onDraw steps the canvas along that length, drawing one
 * dash per step.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DashView extends View {
    private int orientation;
    private float dashThickness;
    private float dashLength;
    private float dashGap;
    private Paint paint;
    private int contentWidth, contentHeight;

    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        contentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Orientation 0 is horizontal here and any other value measures as vertical, while onDraw
        // treats only 1 as vertical.
        if (orientation == 0) {
            setMeasuredDimension(contentWidth, (int) dashThickness);
        } else {
            setMeasuredDimension((int) dashThickness, contentHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 1) {
            drawVertical(canvas);
        } else {
            drawHorizontal(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas) {
        canvas.save();
        float[] points = new float[]{0, 0, dashLength, 0};
        float offset = 0;
        // Shifts by half the thickness to centre the stroke across the view.
        canvas.translate(offset, dashThickness / 2);
        // A dash starts every length+gap until the offset passes the content size; width 100,
        // length 10 and gap 5 draw at 0, 15, … 90, seven dashes. The positive-step check prevents
        // an endless loop.
        while (offset <= contentWidth && dashLength + dashGap > 0) {
            canvas.drawLines(points, paint);
            offset += dashLength + dashGap;
            canvas.translate(dashLength + dashGap, 0);
        }
        canvas.restore();
    }

    public void drawVertical(Canvas canvas) {
        canvas.save();
        float[] points = new float[]{0, 0, 0, dashLength};
        float offset = 0;
        canvas.translate(dashThickness / 2, 0);
        while (offset <= contentHeight && dashLength + dashGap > 0) {
            canvas.drawLines(points, paint);
            offset += dashLength + dashGap;
            canvas.translate(0, dashLength + dashGap);
        }
        canvas.restore();
    }
}
