/*
 * ImageView that draws a rounded-rectangle path over its image with a DST_IN paint on a hardware
 * layer. The radius comes from XML or from setCornerRadius. The path is rebuilt at construction,
 * on each size change and on each radius change.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdanor.deliver.R;

public class RoundCornerImageView extends ImageView {
    private float cornerRadius;
    private Path clipPath = new Path();
    private Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // The 10 dp default is used only when there is no attribute set. When attributes exist but
        // omit the radius, the radius is 0.
        int defaultRadius = (int) (getResources().getDisplayMetrics().density * 10);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
            if (ta != null) {
                cornerRadius = ta.getDimensionPixelSize(R.styleable.RoundCornerImageView_round_corner_radius, 0);
                ta.recycle();
            } else {
                cornerRadius = defaultRadius;
            }
        } else {
            cornerRadius = defaultRadius;
        }
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The DST_IN paint is drawn within this view's own layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        updateClipPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is drawn after the image so that the transfer mode combines with the pixels
        // already drawn.
        canvas.drawPath(clipPath, clipPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At construction the size is still 0, so the real path is built here once the view has
        // been measured.
        updateClipPath();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        refreshClipPath();
    }

    // Rounded-rectangle mask drawn with DST_IN over the image.
    private void updateClipPath() {
        // Example: w = 100, h = 60, r = 10. Each corner gets a quarter arc in a 20 by 20 box, and
        // the edges run from 20 to 80 across and 20 to 40 down. arcTo joins each straight edge to
        // the start of the next arc.
        float width = getWidth();
        float height = getHeight();
        clipPath.reset();

        clipPath.moveTo(0, cornerRadius * 2);
        clipPath.arcTo(new RectF(0, 0, cornerRadius * 2, cornerRadius * 2), 180, 90);
        clipPath.lineTo(width - cornerRadius * 2, 0);

        clipPath.arcTo(new RectF(width - cornerRadius * 2, 0, width, cornerRadius * 2), 270, 90);
        clipPath.lineTo(width, height - cornerRadius * 2);

        clipPath.arcTo(new RectF(width - cornerRadius * 2, height - cornerRadius * 2, width, height), 0, 90);
        clipPath.lineTo(cornerRadius * 2, height);

        clipPath.arcTo(new RectF(0, height - cornerRadius * 2, cornerRadius * 2, height), 90, 90);
        clipPath.lineTo(0, cornerRadius * 2);

        clipPath.close();
    }

    private void refreshClipPath() {
        updateClipPath();
        // postInvalidate schedules a redraw from any thread, so the new radius shows on the next
        // frame.
        postInvalidate();
    }
}
