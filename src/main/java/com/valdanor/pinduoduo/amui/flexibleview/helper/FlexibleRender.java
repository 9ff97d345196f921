/*
 * Builds the TextView's text color from per-state attributes, on top of the background the base
 * class handles. The base constructor sets the background first. initAttributes then reads the
 * default, pressed, disabled and selected colors, and every unset state takes the default color.
 * initStateSets pairs five state sets with those colors in a ColorStateList and sets it on the
 * view. setDefaultColor later changes the default and every state that was never given its own
 * color.
 */
package com.valdanor.pinduoduo.amui.flexibleview.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.deliver.R;

/**
 * 在背景实现之上，处理TextView文字颜色的各状态
 */
public class FlexibleRender extends FlexibleRenderBase<TextView> {
    //颜色stateSet
    protected int[][] stateSets = new int[5][];
    //默认颜色
    protected int defaultColor;
    //按压颜色
    protected int pressedColor;
    //失效色
    protected int disabledColor;
    //选中色
    protected int selectedColor;

    /**
     * The list last set on the view; applyColorStateList rebuilds it whole on every change.
     */
    protected ColorStateList colorStateList;
    /**
     * Each flag is true only when its attribute was non-zero. A state without its own color
     * follows defaultColor, so a color value of 0 cannot be picked for that state.
     */
    protected boolean hasPressedColor;
    protected boolean hasDisabledColor;
    protected boolean hasSelectedColor;

    public FlexibleRender(Context context, TextView view, AttributeSet attrs) {
        super(context, view, attrs);
        initAttributes(context, attrs);
    }

    protected void initAttributes(Context context, AttributeSet attrs) {
        // Here defaultColor is still 0, so every state gets 0 until setDefaultColor is called.
        if (context == null || attrs == null) {
            initStateSets();
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlexibleTextView);
        // Falls back to the view's current text color, so a view without flex_text_color keeps the
        // color it already had as its default.
        this.defaultColor = typedArray.getColor(R.styleable.FlexibleTextView_flex_text_color, view.getCurrentTextColor());
        this.pressedColor = typedArray.getColor(R.styleable.FlexibleTextView_flex_pressed_text_color, 0);
        this.disabledColor = typedArray.getColor(R.styleable.FlexibleTextView_flex_disabled_text_color, 0);
        this.selectedColor = typedArray.getColor(R.styleable.FlexibleTextView_flex_selected_text_color, 0);
        typedArray.recycle();

        hasPressedColor = pressedColor != 0;
        hasDisabledColor = disabledColor != 0;
        hasSelectedColor = selectedColor != 0;

        initStateSets();
    }

    /**
     * 初始化前景色
     */
    private void initStateSets() {
        if (!hasPressedColor) {
            this.pressedColor = defaultColor;
        }
        if (!hasDisabledColor) {
            this.disabledColor = defaultColor;
        }
        if (!hasSelectedColor) {
            this.selectedColor = defaultColor;
        }

        stateSets[0] = new int[]{-android.R.attr.state_enabled,};
        stateSets[1] = new int[]{android.R.attr.state_focused,};
        stateSets[2] = new int[]{android.R.attr.state_pressed,};
        stateSets[3] = new int[]{android.R.attr.state_selected};
        stateSets[4] = new int[]{android.R.attr.state_enabled};

        applyColorStateList();
    }

    /**
     * Only states without their own attribute follow the new default; explicit pressed, disabled
     * or selected colors stay as they are. Returns this for chaining.
     */
    public FlexibleRender setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        if (!hasPressedColor) {
            this.pressedColor = defaultColor;
        }
        if (!hasDisabledColor) {
            this.disabledColor = defaultColor;
        }
        if (!hasSelectedColor) {
            this.selectedColor = defaultColor;
        }

        applyColorStateList();
        return this;
    }

    protected void applyColorStateList() {
        // Colors must line up with stateSets, and the list uses the first set that matches. So a
        // disabled view gets disabledColor even while pressed, focused reuses pressedColor, and an
        // enabled, pressed, selected view gets pressedColor rather than selectedColor.
        int[] colors = new int[5];
        colors[0] = disabledColor;
        colors[1] = pressedColor;
        colors[2] = pressedColor;
        colors[3] = selectedColor;
        colors[4] = defaultColor;
        colorStateList = new ColorStateList(stateSets, colors);

        view.setTextColor(colorStateList);
    }
}
