/*
 * Plain view with the same state-dependent rounded, stroked background as the text variant,
 * without the text-color handling. It combines normal, pressed and unclickable GradientDrawables
 * in a StateListDrawable. The constructor seeds the fields from attributes, each setter stores its
 * value and calls refreshBackground, and every layout rebuilds the background, first applying a
 * half-height radius when enabled. Unset pressed and unclickable colors fall back to the normal
 * colors.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class BorderView extends View {
    private final int defaultCornerCount = 4;
    private final int defaultStrokeWidth = 8;
    /**
     * 背景颜色
     */
    private int backgroundColor;
    /**
     * 四角弧度
     */
    private float cornerRadius;
    /**
     * 边框宽度
     */
    private int strokeWidth;
    /**
     * 边框颜色
     */
    private int strokeColor;
    /**
     * 四个角的角半径
     */
    private float[] fourCornerRadius;
    /**
     * 圆角半径等于控件高度的一半
     */
    private boolean radiusHalfHeight;
    /**
     * 宽高的值等于控件宽高中较大的一个
     */
    private boolean widthHeightEqual;
    private Context context;
    /**
     * Marks pressed and unclickable colors as absent; this exact ARGB value cannot serve as a real
     * color for those states.
     */
    private final int unsetColor = Integer.MIN_VALUE;

    /**
     * 按压时背景颜色
     */
    private int pressedBackgroundColor;
    /**
     * 按压时边框颜色
     */
    private int pressedStrokeColor;
    /**
     * 不可点击控件背景
     */
    private int unclickBackgroundColor;
    /**
     * 不可点击控件边框
     */
    private int unclickStrokeColor;
    /**
     * 可点击文字颜色
     */
    private ColorStateList clickableTextColorState;

    /**
     * Created up front and mutated on each refresh, so every rebuilt list points at these same
     * three instances.
     */
    private final GradientDrawable normalDrawable = new GradientDrawable();
    private final GradientDrawable pressedDrawable = new GradientDrawable();
    private final GradientDrawable unclickDrawable = new GradientDrawable();

    public BorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
    }

    public BorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * 获取属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BorderView);
        backgroundColor = typedArray.getColor(R.styleable.BorderView_border_background_color, 0);
        // Radius and stroke width arrive as whole pixels; missing normal colors become 0, which is
        // transparent.
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.BorderView_border_corner_radius, 0);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.BorderView_border_stroke_width, 0);
        strokeColor = typedArray.getColor(R.styleable.BorderView_border_stroke_color, 0);
        radiusHalfHeight = typedArray.getBoolean(R.styleable.BorderView_border_radius_half_height, false);
        widthHeightEqual = typedArray.getBoolean(R.styleable.BorderView_border_width_height_equal, false);
        pressedBackgroundColor = typedArray.getColor(R.styleable.BorderView_border_pressed_background_color, unsetColor);
        pressedStrokeColor = typedArray.getColor(R.styleable.BorderView_border_pressed_stroke_color, unsetColor);
        unclickBackgroundColor = typedArray.getColor(R.styleable.BorderView_border_unclick_background_color, unsetColor);
        unclickStrokeColor = typedArray.getColor(R.styleable.BorderView_border_unclick_stroke_color, unsetColor);
        String fourCornerRadiusString = typedArray.getString(R.styleable.BorderView_border_corner_radii);
        parseCornerRadii(fourCornerRadiusString);
        typedArray.recycle();
    }

    /**
     * 每个角的半径在数组中占两个值（x 与 y）
     */
    private void parseCornerRadii(String fourCornerRadiusString) {
        // No string, or an empty one, leaves the per-corner radii unset and the uniform radius in
        // charge.
        if (TextUtils.isEmpty(fourCornerRadiusString) || null == fourCornerRadiusString) {
            return;
        }
        String[] radiis = SafeCollections.split(fourCornerRadiusString, ",");
        // Exactly four pieces are required; other counts are dropped without error.
        if (radiis.length != defaultCornerCount) {
            return;
        }
        // Each corner's single value is used as both its x and y radius; unparsable text makes
        // Float.valueOf throw NumberFormatException.
        float topLeftX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[0]));
        float topLeftY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[0]));
        float topRightX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[1]));
        float topRightY = NullUnboxGuard.unboxFloat(Float.valueOf((radiis[1])));
        float bottomRightX = NullUnboxGuard.unboxFloat(Float.valueOf((radiis[2])));
        float bottomRightY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[2]));
        float bottomLeftX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[3]));
        float bottomLeftY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[3]));

        // Pixel radii ordered top-left, top-right, bottom-right, bottom-left; "6,6,0,0" rounds
        // only the top corners as {6,6,6,6,0,0,0,0}.
        fourCornerRadius = new float[]{
                topLeftX, topLeftY,
                topRightX, topRightY,
                bottomRightX, bottomRightY,
                bottomLeftX, bottomLeftY
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes effect from the second measure on, once a size exists; a 60x90 view becomes 90x90.
        if (isWidthHeightEqual() && getWidth() > 0 && getHeight() > 0) {
            int widthAndHeightSize = Math.max(getWidth(), getHeight());
            int squareMeasureSpec = MeasureSpec.makeMeasureSpec(widthAndHeightSize, MeasureSpec.EXACTLY);
            super.onMeasure(squareMeasureSpec, squareMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isRadiusHalfHeight()) {
            // The radius comes from the laid-out height, e.g. 41 px gives 20. setCornerRadiusPx
            // triggers the refresh.
            setCornerRadiusPx(getHeight() / 2);
        } else {
            refreshBackground();
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        refreshBackground();
    }

    public void setCornerRadius(float cornerRadius) {
        // Takes a dp argument, which dpToPx rounds to pixels.
        this.cornerRadius = dpToPx(cornerRadius);
        refreshBackground();
    }

    public void setCornerRadiusPx(float radius) {
        this.cornerRadius = radius;
        refreshBackground();
    }

    /**
     * Takes an int dp value, converted the same way as the float setters.
     */
    public void setStrokeWidth(int strokeWidth) {
        /** dp转成px **/
        this.strokeWidth = dpToPx(strokeWidth);
        refreshBackground();

    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        refreshBackground();

    }

    public void setIsRadiusHalfHeight(boolean isRadiusHalfHeight) {
        this.radiusHalfHeight = isRadiusHalfHeight;
        refreshBackground();
    }

    /**
     * Rebuilds only the background; the square measure waits for the next layout request.
     */
    public void setIsWidthHeightEqual(boolean isWidthHeightEqual) {
        this.widthHeightEqual = isWidthHeightEqual;
        refreshBackground();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    public void setPressedBackgroundColor(int pressedBackgroundColor) {
        this.pressedBackgroundColor = pressedBackgroundColor;
        refreshBackground();
    }

    public int getPressedStrokeColor() {
        return pressedStrokeColor;
    }

    public void setPressedStrokeColor(int pressedStrokeColor) {
        this.pressedStrokeColor = pressedStrokeColor;
        refreshBackground();
    }

    public int getUnclickBackgroundColor() {
        return unclickBackgroundColor;
    }

    public void setUnclickBackgroundColor(int unclickBackgroundColor) {
        this.unclickBackgroundColor = unclickBackgroundColor;
        refreshBackground();
    }

    public int getUnclickStrokeColor() {
        return unclickStrokeColor;
    }

    public void setUnclickStrokeColor(int unclickStrokeColor) {
        this.unclickStrokeColor = unclickStrokeColor;
        refreshBackground();
    }

    public float[] getFourCornerRadius() {
        return fourCornerRadius;
    }

    /**
     * Needs eight entries to be used; the array is kept by reference.
     */
    public void setFourCornerRadius(float[] fourCornerRadius) {
        this.fourCornerRadius = fourCornerRadius;
        refreshBackground();
    }

    public ColorStateList getClickableTextColorState() {
        return clickableTextColorState;
    }

    public void setClickableTextColorState(ColorStateList clickableTextColorState) {
        this.clickableTextColorState = clickableTextColorState;
        refreshBackground();
    }

    public void setClickableTextColor(int clickableColorId) {
        clickableTextColorState = getContext().getResources().getColorStateList(clickableColorId);
        refreshBackground();
    }

    public boolean isRadiusHalfHeight() {
        return radiusHalfHeight;
    }

    public boolean isWidthHeightEqual() {
        return widthHeightEqual;
    }

    /**
     * Dp 转 Px
     *
     * @param dp 虚拟像素
     * @return int 像素
     */
    protected int dpToPx(float dp) {
        // Rounds to the nearest pixel: 2 dp at density 2.75 gives (int)(5.5+0.5) = 6 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void applyShape(GradientDrawable drawable, int bgColor, int strokeColor) {
        drawable.setColor(bgColor);
        // Per-corner radii beat the uniform radius only when eight values are present.
        if (this.fourCornerRadius != null && this.fourCornerRadius.length == defaultCornerCount * 2) {
            drawable.setCornerRadii(this.fourCornerRadius);
        } else {
            drawable.setCornerRadius(this.cornerRadius);
        }
        drawable.setStroke(strokeWidth, strokeColor);
    }

    private void applyStateColors(GradientDrawable drawable, int bgColor, int strokeColor) {
        // Any unset state color is replaced by the matching normal color.
        int bgColor1 = bgColor == unsetColor ? this.backgroundColor : bgColor;
        int strokeColor1 = strokeColor == unsetColor ? this.strokeColor : strokeColor;
        applyShape(drawable, bgColor1, strokeColor1);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Skipped until a background exists; after that, the catch-all entry tracks clickability.
        if (getBackground() != null) {
            refreshBackground();
        }
    }

    public void refreshBackground() {
        // Matching takes the first entry whose states fit, so the pressed entry goes first and the
        // empty catch-all last.
        StateListDrawable sld = new StateListDrawable();
        applyShape(normalDrawable, this.backgroundColor, this.strokeColor);
        if (pressedBackgroundColor != unsetColor || pressedStrokeColor != unsetColor) {
            applyStateColors(pressedDrawable, pressedBackgroundColor, pressedStrokeColor);
            sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }
        if (unclickStrokeColor != unsetColor || unclickBackgroundColor != unsetColor) {
            // A clickable view keeps the normal shape as catch-all even when unclickable colors
            // are set.
            if (!isClickable()) {
                applyStateColors(unclickDrawable, unclickBackgroundColor, unclickStrokeColor);
                sld.addState(new int[]{}, unclickDrawable);
            } else {
                sld.addState(new int[]{}, normalDrawable);
            }
        } else {
            sld.addState(new int[]{}, normalDrawable);
        }
        // setBackground needs API 16; below that, the older setter is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(sld);
        } else {
            setBackgroundDrawable(sld);
        }
    }

}
