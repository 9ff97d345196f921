/*
 * Wraps a single child in a rounded-rectangle shadow and an optional triangular arrow on its top
 * or bottom edge, drawn behind the child. Attributes are read once at construction into fields and
 * two paints. dispatchDraw then draws the shadow and the arrow before the children, so the child
 * covers their interiors. The arrow path is cached in trianglePath and dropped by each layout and
 * by the setters that change its shape or position, so the next draw rebuilds it from the current
 * measured sizes. An alignment other than the top or bottom values draws no arrow.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class BubbleShadowView extends FrameLayout {
    public static final int DEFAULT_CORNER_RADIUS = ScreenUtil.dip2px(4.0f);

    public static final int DEFAULT_ARROW_SIZE = ScreenUtil.dip2px(8.0f);
    /**
     * Read by drawTriangle and createTrianglePath: "align_top" and "align_bottom" place the arrow,
     * and "align_none" skips it. An empty attribute keeps this default.
     */
    private String triangleAlign = "align_top";
    private int triangleColor = -1;

    /**
     * Leg length in pixels of the right-angled arrow; its base is this times the square root of
     * two.
     */
    private int triangleLength;

    private int cornerRadius;

    private int shadowRadius;

    /**
     * Fraction of this view's measured width at which the arrow's base is centred; for example,
     * 0.32 of 300 px puts it at x = 96.
     */
    private float triangleShowRatio;

    private int shadowColor;

    /**
     * Reused on every draw; it holds the child's measured bounds, offset by the left and top
     * padding.
     */
    private RectF contentRect = new RectF();

    private Path trianglePath;

    private Paint shadowPaint;

    private Paint trianglePaint;

    public BubbleShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BubbleShadowView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet);
    }

    /**
     * Both constructors route here. The TypedArray is recycled before the paints are built, so
     * every attribute must be read above the recycle call.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleShadowView);
        triangleColor = typedArray.getColor(R.styleable.BubbleShadowView_bubble_triangle_color, -1);
        shadowColor = typedArray.getColor(R.styleable.BubbleShadowView_bubble_shadow_color, 335544320);
        triangleLength = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_bubble_triangle_length, DEFAULT_ARROW_SIZE);
        triangleShowRatio = typedArray.getFloat(R.styleable.BubbleShadowView_bubble_triangle_show_ratio, 0.32f);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_bubble_corner_radius, DEFAULT_CORNER_RADIUS);
        shadowRadius = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_bubble_shadow_radius, DEFAULT_ARROW_SIZE);
        String alignStr = typedArray.getString(R.styleable.BubbleShadowView_bubble_triangle_align);
        if (!TextUtils.isEmpty(alignStr)) {
            triangleAlign = alignStr;
        }
        typedArray.recycle();

        trianglePaint = new Paint();
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setAntiAlias(true);
        trianglePaint.setColor(triangleColor);

        shadowPaint = new Paint();
        // Colour 0 is fully transparent, so shapes drawn with this paint leave only their shadow
        // layer visible.
        shadowPaint.setColor(0);
        shadowPaint.setAntiAlias(true);
        // shadow layers are only drawn with software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The arrow depends on measured sizes and padding, so a new layout forces the next draw to
        // rebuild it.
        trianglePath = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Shadow and arrow are sized from child 0; with zero or several children, only the
        // children are drawn.
        if (getChildCount() == 1) {
            drawShadow(canvas);
            drawTriangle(canvas);
        }
        // Children are drawn after the shadow shapes, so the child covers the area under them and
        // only the spill around its edges stays visible.
        super.dispatchDraw(canvas);
    }

    protected void drawShadow(Canvas canvas) {
        // Uses the child's measured size anchored at the padding corner, not its laid-out
        // position, so child margins or gravity offsets are not reflected.
        contentRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + getChildAt(0).getMeasuredWidth()
                , getPaddingTop() + getChildAt(0).getMeasuredHeight());
        // Two passes, offset 8 px up-left and 8 px down-right, spread the shadow past all four
        // sides of the rectangle.
        shadowPaint.setShadowLayer(shadowRadius, -8f, -8f, shadowColor);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);
        shadowPaint.setShadowLayer(shadowRadius, 8f, 8f, shadowColor);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);

    }

    protected void drawTriangle(Canvas canvas) {
        if (SafeCollections.areEqual("align_none", triangleAlign)) {
            return;
        }

        // The path is built on first draw and reused. Setters that change its geometry and each
        // layout null it so it is rebuilt, which uses the measured size at that time.
        if (trianglePath == null) {
            trianglePath = createTrianglePath();
        }
        // Base width of the arrow: two legs of triangleLength meet at a right angle, so the base
        // is triangleLength × √2; for example, 16 px gives about 22.6 px.
        float arc = (float) (triangleLength / Math.sqrt(2) * 2);
        // A transparent circle centred on the arrow's base midpoint, with radius half the base,
        // casts a shadow around the arrow; its centre matches the point createTrianglePath uses.
        shadowPaint.setShadowLayer(shadowRadius, -8f, -8f, shadowColor);
        if (SafeCollections.areEqual("align_top", triangleAlign)) {
            canvas.drawCircle(getMeasuredWidth() * triangleShowRatio, getPaddingTop(), arc / 2, shadowPaint);
        } else if (SafeCollections.areEqual("align_bottom", triangleAlign)) {
            canvas.drawCircle(getMeasuredWidth() * triangleShowRatio, getPaddingTop() + getChildAt(0).getMeasuredHeight(), arc / 2, shadowPaint);
        }
        // For an alignment other than top or bottom, the cached path holds no segments, so nothing
        // is drawn here.
        canvas.drawPath(trianglePath, trianglePaint);

    }

    /**
     * A changed alignment moves the arrow, so the cached path is dropped; an equal value does
     * nothing.
     */
    public void setTriangleAlign(String staticAlign) {
        if (!SafeCollections.areEqual(triangleAlign, staticAlign)) {
            triangleAlign = staticAlign;
            trianglePath = null;
            invalidate();
        }
    }

    public void setTriangleLength(int trianglePx) {
        if (trianglePx != triangleLength) {
            triangleLength = trianglePx;
            trianglePath = null;
            invalidate();
        }
    }

    public void setTriangleShowRatio(float triangleShowRatio) {
        if (triangleShowRatio != this.triangleShowRatio) {
            this.triangleShowRatio = triangleShowRatio;
            trianglePath = null;
            invalidate();
        }
    }

    /**
     * Only the paint changes, so the cached path is kept.
     */
    public void setTriangleColor(int triangleColor) {
        if (triangleColor != this.triangleColor) {
            this.triangleColor = triangleColor;
            trianglePaint.setColor(triangleColor);
            invalidate();
        }
    }

    /**
     * Builds a right isosceles triangle whose base lies on the child's top edge with the apex
     * pointing up, or on its bottom edge with the apex pointing down. Example: width 300, ratio
     * 0.32 and length 16 give a base from x ≈ 84.7 to x ≈ 107.3, with the apex at x = 96 and 11.3
     * px beyond the edge.
     */
    protected Path createTrianglePath() {
        Path path = new Path();
        float arc = (float) (triangleLength / Math.sqrt(2) * 2);
        float offset = arc / 2;
        float offsetX = getMeasuredWidth() * triangleShowRatio - offset;
        float offsetY;
        if (SafeCollections.areEqual("align_top", triangleAlign)) {
            offsetY = getPaddingTop();
            path.moveTo(offsetX, offsetY);
            path.lineTo(offsetX + offset, offsetY - offset);
            path.lineTo(offsetX + arc, offsetY);
        } else if (SafeCollections.areEqual("align_bottom", triangleAlign)) {
            // Needs a measured child 0; dispatchDraw only calls in when there is exactly one
            // child.
            offsetY = getPaddingTop() + getChildAt(0).getMeasuredHeight();
            path.moveTo(offsetX, offsetY);
            path.lineTo(offsetX + offset, offsetY + offset);
            path.lineTo(offsetX + arc, offsetY);
        }
        path.close();
        return path;
    }
}
