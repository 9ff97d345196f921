/*
 * Text view whose background is a StateListDrawable built from up to three GradientDrawables
 * sharing one corner and stroke setup: a normal shape, a pressed shape and a shape shown while the
 * view is not clickable. XML attributes seed the fields, and every setter stores its value and
 * calls refreshBackground. onLayout rebuilds the background after each layout, first setting the
 * radius to half the height when that option is on. Pressed and unclickable colors left unset fall
 * back to the normal ones, and the text color is swapped while the view is not clickable and
 * restored afterwards.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class BorderTextView extends AppCompatTextView {
    /**
     * Number of pieces the corner-radii attribute must hold; the radii array itself needs twice as
     * many.
     */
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
     * Sentinel meaning no color was given for the pressed and unclickable colors; a caller passing
     * exactly this ARGB value gets the fallback color instead.
     */
    private final int UNSET_COLOR = Integer.MIN_VALUE;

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
     * 不可点击控件文字颜色
     */
    private int unclickTextColor;
    /**
     * 可点击文字颜色
     */
    private ColorStateList clickableTextColorState;

    /**
     * Created lazily by the getGd* accessors and reused, so each refresh reconfigures the same
     * drawable objects.
     */
    private GradientDrawable normalDrawable;
    private GradientDrawable pressedDrawable;
    private GradientDrawable unclickDrawable;

    public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * 获取属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Corner radius and stroke width arrive as whole pixels; the normal colors default to 0,
        // which is fully transparent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        backgroundColor = typedArray.getColor(R.styleable.BorderTextView_border_background_color, 0);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.BorderTextView_border_corner_radius, 0);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.BorderTextView_border_stroke_width, 0);
        strokeColor = typedArray.getColor(R.styleable.BorderTextView_border_stroke_color, 0);
        radiusHalfHeight = typedArray.getBoolean(R.styleable.BorderTextView_border_radius_half_height, false);
        widthHeightEqual = typedArray.getBoolean(R.styleable.BorderTextView_border_width_height_equal, false);
        pressedBackgroundColor = typedArray.getColor(R.styleable.BorderTextView_border_pressed_background_color, UNSET_COLOR);
        pressedStrokeColor = typedArray.getColor(R.styleable.BorderTextView_border_pressed_stroke_color, UNSET_COLOR);
        unclickBackgroundColor = typedArray.getColor(R.styleable.BorderTextView_border_unclick_background_color, UNSET_COLOR);
        unclickStrokeColor = typedArray.getColor(R.styleable.BorderTextView_border_unclick_stroke_color, UNSET_COLOR);
        unclickTextColor = typedArray.getColor(R.styleable.BorderTextView_border_unclick_text_color, UNSET_COLOR);
        // When valid, the four-corner string takes precedence over the single corner radius in
        // applyShape.
        String fourCornerRadiusString = typedArray.getString(R.styleable.BorderTextView_border_corner_radii);
        parseCornerRadii(fourCornerRadiusString);
        typedArray.recycle();
    }

    /**
     * 每个角的半径在数组中占两个值（x 与 y）
     */
    private void parseCornerRadii(String fourCornerRadiusString) {
        // A null or empty string leaves fourCornerRadius untouched, so the single radius stays in
        // use.
        if (TextUtils.isEmpty(fourCornerRadiusString)) {
            return;
        }
        String[] radiis = SafeCollections.split(fourCornerRadiusString, ",");
        // Any count other than exactly four pieces is ignored the same way.
        if (radiis.length != defaultCornerCount) {
            return;
        }
        // Each piece serves as both the x and the y radius of its corner; a piece Float.valueOf
        // cannot parse throws NumberFormatException.
        float topLeftX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[0]));
        float topLeftY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[0]));
        float topRightX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[1]));
        float topRightY = NullUnboxGuard.unboxFloat(Float.valueOf((radiis[1])));
        float bottomRightX = NullUnboxGuard.unboxFloat(Float.valueOf((radiis[2])));
        float bottomRightY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[2]));
        float bottomLeftX = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[3]));
        float bottomLeftY = NullUnboxGuard.unboxFloat(Float.valueOf(radiis[3]));

        // Radii are in pixels, ordered top-left, top-right, bottom-right, bottom-left as
        // GradientDrawable.setCornerRadii expects. For example, "4,8,0,2" becomes
        // {4,4,8,8,0,0,2,2}.
        fourCornerRadius = new float[]{
                topLeftX, topLeftY,
                topRightX, topRightY,
                bottomRightX, bottomRightY,
                bottomLeftX, bottomLeftY
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This needs a previous layout. On the first pass getWidth() is 0, so the incoming specs
        // are used. Afterwards the larger side becomes an exact square, e.g. a 120x80 view is
        // remeasured as 120x120.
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
        // The height is only known here. Integer halving means a 45 px height gives a 22 px
        // radius. setCornerRadiusPx refreshes the background itself, so each branch refreshes
        // exactly once.
        if (isRadiusHalfHeight()) {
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
        // Converts the dp input to pixels; if half-height radius is enabled, the next layout
        // overwrites this value.
        this.cornerRadius = dpToPx(cornerRadius);
        refreshBackground();
    }

    /**
     * Takes pixels directly; this is the path onLayout uses.
     */
    public void setCornerRadiusPx(float radius) {
        this.cornerRadius = radius;
        refreshBackground();
    }

    public void setStrokeWidth(float strokeWidth) {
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
     * Only rebuilds the background; the square sizing applies at the next measure pass.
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
     * The array is used only when it holds eight entries. It is kept by reference, so later edits
     * to it show at the next refresh.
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

    /**
     * Takes a color resource id; the loaded list replaces any saved clickable text colors.
     */
    public void setClickableTextColor(int clickableColorId) {
        clickableTextColorState = getContext().getResources().getColorStateList(clickableColorId);
        refreshBackground();
    }

    public int getUnclickTextColor() {
        return unclickTextColor;
    }

    public void setUnclickTextColor(int unclickTextColor) {
        this.unclickTextColor = unclickTextColor;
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
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 1.5 dp
        // at density 3 gives (int)5.0 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void applyShape(GradientDrawable drawable, int bgColor, int strokeColor) {
        drawable.setColor(bgColor);
        // Per-corner radii win when present with eight entries; otherwise the uniform radius
        // applies.
        if (this.fourCornerRadius != null && this.fourCornerRadius.length == defaultCornerCount * 2) {
            drawable.setCornerRadii(this.fourCornerRadius);
        } else {
            drawable.setCornerRadius(this.cornerRadius);
        }
        drawable.setStroke(strokeWidth, strokeColor);
    }

    private void applyStateColors(GradientDrawable drawable, int bgColor, int strokeColor) {
        // Unset state colors borrow the normal ones, so setting only a pressed background keeps
        // the normal stroke color.
        int bgColor1 = bgColor == UNSET_COLOR ? this.backgroundColor : bgColor;
        int strokeColor1 = strokeColor == UNSET_COLOR ? this.strokeColor : strokeColor;
        applyShape(drawable, bgColor1, strokeColor1);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Skips the rebuild until a background exists; after that, the catch-all entry has to
        // follow the new clickable value.
        if (getBackground() != null) {
            refreshBackground();
        }
    }

    public void refreshBackground() {
        // Builds a fresh list each time. The list picks the first entry whose state set matches,
        // so the pressed entry must precede the empty set, which matches every state.
        StateListDrawable sld = new StateListDrawable();
        applyShape(getGdBg(), this.backgroundColor, this.strokeColor);
        // The pressed entry is added only when at least one pressed color is set.
        if (pressedBackgroundColor != UNSET_COLOR || pressedStrokeColor != UNSET_COLOR) {
            applyStateColors(getGdPressedBg(), pressedBackgroundColor, pressedStrokeColor);
            sld.addState(new int[]{android.R.attr.state_pressed}, getGdPressedBg());
        }
        if (unclickStrokeColor != UNSET_COLOR || unclickBackgroundColor != UNSET_COLOR) {
            // The unclickable shape replaces the normal one as the catch-all only while the view
            // is not clickable.
            if (!isClickable()) {
                applyStateColors(getGdUnClickBg(), unclickBackgroundColor, unclickStrokeColor);
                sld.addState(new int[]{}, getGdUnClickBg());
            } else {
                sld.addState(new int[]{}, getGdBg());
            }
        } else {
            sld.addState(new int[]{}, getGdBg());
        }
        // While the view is unclickable, the current text colors are saved unless their default
        // already equals the unclickable color, which means an earlier refresh swapped them. For
        // example, black text with a grey unclickable color saves black and shows grey; a later
        // clickable refresh restores black.
        if (unclickTextColor != UNSET_COLOR && !isClickable()) {
            if (getTextColors().getDefaultColor() != unclickTextColor) {
                clickableTextColorState = getTextColors();
            }
            setTextColor(unclickTextColor);
        } else if (clickableTextColorState != null) {
            setTextColor(clickableTextColorState);
        }
        // setBackground exists from API 16; older versions go through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(sld);
        } else {
            setBackgroundDrawable(sld);
        }
    }

    /**
     * Lazy creation keeps one normal drawable for the view's lifetime.
     */
    private GradientDrawable getGdBg() {
        if (normalDrawable == null) {
            normalDrawable = new GradientDrawable();
        }
        return normalDrawable;
    }

    private GradientDrawable getGdPressedBg() {
        if (pressedDrawable == null) {
            pressedDrawable = new GradientDrawable();
        }
        return pressedDrawable;
    }

    private GradientDrawable getGdUnClickBg() {
        if (unclickDrawable == null) {
            unclickDrawable = new GradientDrawable();
        }
        return unclickDrawable;
    }
}
