/*
 * Builds a view's background as a StateListDrawable with one GradientDrawable, or a supplied
 * drawable, for each of the disabled, focused, pressed, checked, selected and enabled states. The
 * constructor reads fill colors, color arrays, drawables, strokes, corner radii and gradient
 * settings from attributes. updateDrawables then creates the gradients and copies the plain stroke
 * onto filled states that lack their own. It applies gradient settings, strokes and corners,
 * builds the state list and sets the background. Setters change the shared per-state gradients in
 * place and rebuild the list only when a gradient had to be created. updateBackground restores the
 * view's original background when nothing is configured.
 */
package com.valdanor.pinduoduo.amui.flexibleview.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

/**
 * 第一层抽象，抽取View通用的实现：背景（颜色、渐变、描边、圆角及各状态）
 */
public class FlexibleRenderBase<V extends View> {
    protected V view;
    protected Context context;
    private int gradientType = GradientDrawable.LINEAR_GRADIENT;
    private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
    /**
     * Entries line up with the calls in buildStateList. A StateListDrawable takes the first set
     * that matches, so index 0 (not enabled) outranks the rest and index 5 (enabled) acts as the
     * fallback.
     */
    private int[][] stateSets = new int[6][];//颜色stateSet
    /**
     * Four x,y pairs in the order GradientDrawable.setCornerRadii expects: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private float[] cornerRadii = new float[8];

    //背景渐变
    private Drawable bgDrawable;
    private Drawable pressedDrawable;
    private Drawable disabledDrawable;
    private Drawable checkedDrawable;
    private Drawable selectedDrawable;
    private GradientDrawable bgGradient;
    private GradientDrawable pressedGradient;
    private GradientDrawable disabledGradient;
    private GradientDrawable checkedGradient;
    private GradientDrawable selectedGradient;
    private Drawable originalBackground;//View原来的Background Drawable
    /**
     * Whatever updateBackground last set on the view: either stateListDrawable or
     * originalBackground.
     */
    private Drawable currentBackground;
    private StateListDrawable stateListDrawable;

    //圆角
    private float cornerRadius;//4个角
    /**
     * Per-corner radii, used only while cornerRadius is negative, which is -1 when its attribute
     * is absent.
     */
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;

    //描边
    private float dashWidth;
    private float dashGap;

    private int strokeWidth;
    private int strokeColor;
    /**
     * True when that state had its own non-zero width. Otherwise the width follows strokeWidth,
     * but only for states that have a gradient.
     */
    private boolean hasPressedStrokeWidth;
    private boolean hasDisabledStrokeWidth;
    private boolean hasCheckedStrokeWidth;
    private boolean hasSelectedStrokeWidth;
    private int pressedStrokeWidth;
    private int disabledStrokeWidth;
    private int checkedStrokeWidth;
    private int selectedStrokeWidth;
    /**
     * Same rule as the width flags: without an explicit non-zero color, a state that has a
     * gradient follows strokeColor.
     */
    private boolean hasPressedStrokeColor;
    private boolean hasDisabledStrokeColor;
    private boolean hasCheckedStrokeColor;
    private boolean hasSelectedStrokeColor;
    private int pressedStrokeColor;
    private int disabledStrokeColor;
    private int checkedStrokeColor;
    private int selectedStrokeColor;

    //背景或前景色
    private int bgColor;
    private int pressedColor;
    private int disabledColor;
    private int checkedColor;
    private int selectedColor;

    //颜色渐变
    private int[] bgColors;
    private int[] pressedColors;
    private int[] disabledColors;
    private int[] checkedColors;
    private int[] selectedColors;

    //渐变半径及渐变中心相对于控件左上角的比例，中心默认值0.5f
    private float gradientRadius;
    private float gradientCenterX;
    private float gradientCenterY;

    /**
     * view must be non-null: the private initAttributes below ends in updateDrawables, which reads
     * the view's background even when attrs is null.
     */
    public FlexibleRenderBase(Context context, V view, AttributeSet attrs) {
        this.view = view;
        this.context = context;

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            updateDrawables();
            return;
        }

        // Sizes are read as whole pixels. cornerRadius uses -1 for absent so that an explicit 0
        // can still override the per-corner values.
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.FlexibleBaseView);

        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_corner_radius, -1);
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_top_left_radius, 0);
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_top_right_radius, 0);
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_bottom_left_radius, 0);
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_bottom_right_radius, 0);
        dashWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_dash_width, 0);
        dashGap = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_dash_gap, 0);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_stroke_width, 0);
        pressedStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_pressed_stroke_width, 0);
        disabledStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_disabled_stroke_width, 0);
        checkedStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_checked_stroke_width, 0);
        selectedStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_selected_stroke_width, 0);
        strokeColor = typedArray.getColor(R.styleable.FlexibleBaseView_flex_stroke_color, 0);
        pressedStrokeColor = typedArray.getColor(R.styleable.FlexibleBaseView_flex_pressed_stroke_color, 0);
        disabledStrokeColor = typedArray.getColor(R.styleable.FlexibleBaseView_flex_disabled_stroke_color, 0);
        checkedStrokeColor = typedArray.getColor(R.styleable.FlexibleBaseView_flex_checked_stroke_color, 0);
        selectedStrokeColor = typedArray.getColor(R.styleable.FlexibleBaseView_flex_selected_stroke_color, 0);

        // The second argument is a raw index into the FlexibleBaseView attribute array, not an
        // attribute id, so these five calls depend on that array's order. Slot 0 of the result,
        // the value type, is not read here.
        Object[] objects = parseStateColor(typedArray, 1);
        this.bgColor = NullUnboxGuard.intValue((Integer) objects[1]);
        this.bgColors = (int[]) objects[2];
        this.bgDrawable = (Drawable) objects[3];

        objects = parseStateColor(typedArray, 2);
        this.pressedColor = NullUnboxGuard.intValue((Integer) objects[1]);
        this.pressedColors = (int[]) objects[2];
        this.pressedDrawable = (Drawable) objects[3];

        objects = parseStateColor(typedArray, 4);
        this.disabledColor = NullUnboxGuard.intValue((Integer) objects[1]);
        this.disabledColors = (int[]) objects[2];
        this.disabledDrawable = (Drawable) objects[3];

        objects = parseStateColor(typedArray, 0);
        this.checkedColor = NullUnboxGuard.intValue((Integer) objects[1]);
        this.checkedColors = (int[]) objects[2];
        this.checkedDrawable = (Drawable) objects[3];

        objects = parseStateColor(typedArray, 3);
        this.selectedColor = NullUnboxGuard.intValue((Integer) objects[1]);
        this.selectedColors = (int[]) objects[2];
        this.selectedDrawable = (Drawable) objects[3];

        this.gradientType = typedArray.getInt(R.styleable.FlexibleBaseView_flex_gradient_type, GradientDrawable.LINEAR_GRADIENT);
        this.orientation = parseOrientation(typedArray);
        // Stays -1 when absent and is passed as is to every existing gradient.
        this.gradientRadius = typedArray.getDimensionPixelSize(R.styleable.FlexibleBaseView_flex_gradient_radius, -1);
        // Center values are fractions of the drawable's bounds; 0.5, 0.5 is the middle.
        this.gradientCenterX = typedArray.getFloat(R.styleable.FlexibleBaseView_flex_gradient_center_x, 0.5f);
        this.gradientCenterY = typedArray.getFloat(R.styleable.FlexibleBaseView_flex_gradient_center_y, 0.5f);

        typedArray.recycle();

        // Zero doubles as "not configured", so an explicit width or color of 0 for a state cannot
        // be told apart from leaving it out.
        hasPressedStrokeColor = pressedStrokeColor != 0;
        hasDisabledStrokeColor = disabledStrokeColor != 0;
        hasCheckedStrokeColor = checkedStrokeColor != 0;
        hasSelectedStrokeColor = selectedStrokeColor != 0;
        hasPressedStrokeWidth = pressedStrokeWidth != 0;
        hasDisabledStrokeWidth = disabledStrokeWidth != 0;
        hasCheckedStrokeWidth = checkedStrokeWidth != 0;
        hasSelectedStrokeWidth = selectedStrokeWidth != 0;

        updateDrawables();
    }


    //******************************************************************************************************
    //************************************************ 状态设置 *********************************************
    //******************************************************************************************************
    private void updateDrawables() {
        // Captured before this method replaces the background, so it holds what the view had
        // before the helper touched it.
        originalBackground = view.getBackground();

        // A color array wins over a solid color for the same state. A solid 0 counts as no color,
        // and a state with neither keeps a null gradient.
        if (bgColors != null && bgColors.length > 0) {
            bgGradient = applyGradientColors(bgGradient, bgColors);
        } else if (bgColor != 0) {
            bgGradient = applySolidColor(bgGradient, bgColor);
        }
        if (pressedColors != null && pressedColors.length > 0) {
            pressedGradient = applyGradientColors(pressedGradient, pressedColors);
        } else if (pressedColor != 0) {
            pressedGradient = applySolidColor(pressedGradient, pressedColor);
        }
        if (disabledColors != null && disabledColors.length > 0) {
            disabledGradient = applyGradientColors(disabledGradient, disabledColors);
        } else if (disabledColor != 0) {
            disabledGradient = applySolidColor(disabledGradient, disabledColor);
        }
        if (checkedColors != null && checkedColors.length > 0) {
            checkedGradient = applyGradientColors(checkedGradient, checkedColors);
        } else if (checkedColor != 0) {
            checkedGradient = applySolidColor(checkedGradient, checkedColor);
        }
        if (selectedColors != null && selectedColors.length > 0) {
            selectedGradient = applyGradientColors(selectedGradient, selectedColors);
        } else if (selectedColor != 0) {
            selectedGradient = applySolidColor(selectedGradient, selectedColor);
        }

        stateSets[0] = new int[]{-android.R.attr.state_enabled};
        stateSets[1] = new int[]{android.R.attr.state_focused};
        stateSets[2] = new int[]{android.R.attr.state_pressed};
        stateSets[3] = new int[]{android.R.attr.state_checked};
        stateSets[4] = new int[]{android.R.attr.state_selected};
        stateSets[5] = new int[]{android.R.attr.state_enabled};

        // Fallbacks apply only to states that already have a fill gradient. Otherwise applyStroke
        // would turn the plain stroke into a stroke-only gradient for every state.
        if (!hasPressedStrokeWidth && pressedGradient != null) {//默认复用strokeWidth
            pressedStrokeWidth = strokeWidth;
        }
        if (!hasDisabledStrokeWidth && disabledGradient != null) {//默认复用strokeWidth
            disabledStrokeWidth = strokeWidth;
        }
        if (!hasCheckedStrokeWidth && checkedGradient != null) {//默认复用strokeWidth
            checkedStrokeWidth = strokeWidth;
        }
        if (!hasSelectedStrokeWidth && selectedGradient != null) {//默认复用strokeWidth
            selectedStrokeWidth = strokeWidth;
        }
        if (!hasPressedStrokeColor && pressedGradient != null) {//默认复用strokeColor
            pressedStrokeColor = strokeColor;
        }
        if (!hasDisabledStrokeColor && disabledGradient != null) {//默认复用strokeColor
            disabledStrokeColor = strokeColor;
        }
        if (!hasCheckedStrokeColor && checkedGradient != null) {//默认复用strokeColor
            checkedStrokeColor = strokeColor;
        }
        if (!hasSelectedStrokeColor && selectedGradient != null) {//默认复用strokeColor
            selectedStrokeColor = strokeColor;
        }

        // Order matters. Strokes go on before corners, so gradients that applyStroke creates also
        // get radii. The list is built last because it skips states whose gradient and drawable
        // are both null.
        applyGradientSettings();
        updateAllDrawables(true);
        updateCornerRadii(true);
        buildStateList();
        updateBackground();
    }

    public FlexibleRenderBase setBgColor(int bgColor) {
        this.bgColor = bgColor;
        // An existing gradient changes in place and the state list keeps showing it. Only a newly
        // created one needs radii and a rebuilt list. Passing 0 still creates a gradient filled
        // with 0.
        boolean needBuildStateList = bgGradient == null;
        bgGradient = applySolidColor(bgGradient, bgColor);
        if (needBuildStateList) {
            bgGradient.setCornerRadii(cornerRadii);
            buildStateList();
        }
        updateBackground();
        return this;
    }

    /**
     * 构建State list
     */
    private void buildStateList() {
        // Builds a new list each time from the current gradients. Entry order sets priority: a
        // disabled, checked view shows the disabled entry if there is one, and otherwise falls
        // through to checked.
        stateListDrawable = new StateListDrawable();
        addStateDrawable(stateSets[0], disabledDrawable, disabledGradient);
        addStateDrawable(stateSets[1], pressedDrawable, pressedGradient);
        addStateDrawable(stateSets[2], pressedDrawable, pressedGradient);
        addStateDrawable(stateSets[3], checkedDrawable, checkedGradient);
        addStateDrawable(stateSets[4], selectedDrawable, selectedGradient);
        addStateDrawable(stateSets[5], bgDrawable, bgGradient);
    }

    /**
     * 有背景、描边或圆角配置时使用State list，否则恢复原来的Background
     */
    private void updateBackground() {
        // needBg is true when any state has a non-zero color, a non-null color array (even an
        // empty one) or a drawable.
        boolean noBg = bgColor == 0 && disabledColor == 0 && pressedColor == 0 && checkedColor == 0 && selectedColor == 0;
        boolean noBgArray = bgColors == null && disabledColors == null && pressedColors == null && checkedColors == null && selectedColors == null;
        boolean noBgDrawable = bgDrawable == null && pressedDrawable == null && disabledDrawable == null && checkedDrawable == null && selectedDrawable == null;
        boolean needBg = !(noBg && noBgArray && noBgDrawable);

        boolean noStroke = dashWidth == 0 && dashGap == 0 && strokeWidth == 0 && pressedStrokeWidth == 0  && disabledStrokeWidth == 0
                && checkedStrokeWidth == 0 && selectedStrokeWidth == 0 && strokeColor == 0  && pressedStrokeColor == 0 && disabledStrokeColor == 0
                && checkedStrokeColor == 0 && selectedStrokeColor == 0;

        // -1 is the absent value read for cornerRadius; any other value, 0 included, counts as a
        // corner setting.
        boolean noCornerRadius = cornerRadius == -1
                && topLeftRadius == 0 && topRightRadius == 0 && bottomLeftRadius == 0 && bottomRightRadius == 0;

        // With no fill, stroke or corner configured, the original background is put back, so such
        // a view looks as it did without the helper.
        if (needBg || !noCornerRadius || !noStroke) {
            currentBackground = stateListDrawable;
        } else {
            currentBackground = originalBackground;
        }

        // setBackground exists only from API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(currentBackground);
        } else {
            view.setBackground(currentBackground);
        }
    }

    //******************************************************************************************************
    //********************************************* 描边相关 start *********************************************
    //******************************************************************************************************

    /**
     * 描边宽度
     */
    public FlexibleRenderBase setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Only states with a gradient and no width of their own follow. Example: with pressed
        // width unset, setStrokeWidth(4) gives the pressed gradient 4, while a state configured
        // with 3 keeps 3. Passing true defers the refresh so updateNormalStroke sets the
        // background once.
        if (!hasPressedStrokeWidth && pressedGradient != null) {//状态Drawable的描边宽度未配置，复用新的描边宽度
            this.pressedStrokeWidth = strokeWidth;
            updatePressedStroke(true);
        }
        if (!hasDisabledStrokeWidth && disabledGradient != null) {//状态Drawable的描边宽度未配置，复用新的描边宽度
            this.disabledStrokeWidth = this.strokeWidth;
            updateDisabledStroke(true);
        }
        if (!hasCheckedStrokeWidth && checkedGradient != null) {//状态Drawable的描边宽度未配置，复用新的描边宽度
            this.checkedStrokeWidth = this.strokeWidth;
            updateCheckedStroke(true);
        }
        if (!hasSelectedStrokeWidth && selectedGradient != null) {//状态Drawable的描边宽度未配置，复用新的描边宽度
            this.selectedStrokeWidth = this.strokeWidth;
            updateSelectedStroke(true);
        }
        updateNormalStroke();
        return this;
    }

    /**
     * 描边颜色
     */
    public FlexibleRenderBase setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        // Same rule as setStrokeWidth, applied to colors; each deferred update only restrokes its
        // gradient.
        if (!hasPressedStrokeColor && pressedGradient != null) {//状态Drawable的描边颜色未配置，复用新的描边颜色
            this.pressedStrokeColor = strokeColor;
            updatePressedStroke(true);
        }
        if (!hasDisabledStrokeColor && disabledGradient != null) {//状态Drawable的描边颜色未配置，复用新的描边颜色
            this.disabledStrokeColor = this.strokeColor;
            updateDisabledStroke(true);
        }
        if (!hasCheckedStrokeColor && checkedGradient != null) {//状态Drawable的描边颜色未配置，复用新的描边颜色
            this.checkedStrokeColor = this.strokeColor;
            updateCheckedStroke(true);
        }
        if (!hasSelectedStrokeColor && selectedGradient != null) {//状态Drawable的描边颜色未配置，复用新的描边颜色
            this.selectedStrokeColor = this.strokeColor;
            updateSelectedStroke(true);
        }
        updateNormalStroke();
        return this;
    }

    /**
     * 更新所有描边效果
     *
     * @param ignoreUpdateBackground 集中批量刷新，是否忽略背景重复刷新
     */
    private void updateAllDrawables(boolean ignoreUpdateBackground) {
        // applyStroke can create a gradient here for a state that has no fill but has width > 0
        // and a non-zero color, which gives a stroke-only background.
        bgGradient = applyStroke(bgGradient, strokeWidth, strokeColor, dashWidth, dashGap);
        pressedGradient = applyStroke(pressedGradient, pressedStrokeWidth, pressedStrokeColor, dashWidth, dashGap);
        disabledGradient = applyStroke(disabledGradient, disabledStrokeWidth, disabledStrokeColor, dashWidth, dashGap);
        checkedGradient = applyStroke(checkedGradient, checkedStrokeWidth, checkedStrokeColor, dashWidth, dashGap);
        selectedGradient = applyStroke(selectedGradient, selectedStrokeWidth, selectedStrokeColor, dashWidth, dashGap);
        // updateDrawables passes true because it builds the state list and sets the background
        // itself afterwards.
        if (!ignoreUpdateBackground) {
            updateBackground();
        }
    }

    /**
     * 更新普通Drawable的描边效果
     */
    private void updateNormalStroke() {
        // When bgGradient was null, applyStroke may have just created it, so radii are applied and
        // the list is rebuilt to include it. When nothing was created, the rebuild yields the same
        // entries.
        boolean needBuildStateList = bgGradient == null;
        bgGradient = applyStroke(bgGradient, strokeWidth, strokeColor, dashWidth, dashGap);
        if (needBuildStateList) {
            applyCornerRadii(true);
            buildStateList();
        }
        updateBackground();
    }

    /**
     * 更新按压Drawable的描边效果
     *
     * @param delayUpdate 是否延迟刷新Background
     */
    private void updatePressedStroke(boolean delayUpdate) {
        // The setters pass true, so only the stroke changes and the caller refreshes the
        // background. With false, a newly created gradient also gets radii and a rebuilt list.
        boolean needBuildStateList = pressedGradient == null;
        pressedGradient = applyStroke(pressedGradient, pressedStrokeWidth, pressedStrokeColor, dashWidth, dashGap);
        if (!delayUpdate) {
            if (needBuildStateList) {
                applyCornerRadii(true);
                buildStateList();
            }
            updateBackground();
        }
    }

    /**
     * 更新失效Drawable的描边效果
     *
     * @param delayUpdate 是否延迟刷新Background
     */
    private void updateDisabledStroke(boolean delayUpdate) {
        // Same steps for the disabled gradient, which fills stateSets[0] and so wins over every
        // other entry.
        boolean needBuildStateList = disabledGradient == null;
        disabledGradient = applyStroke(disabledGradient, disabledStrokeWidth, disabledStrokeColor, dashWidth, dashGap);
        if (!delayUpdate) {
            if (needBuildStateList) {
                applyCornerRadii(true);
                buildStateList();
            }
            updateBackground();
        }
    }

    /**
     * 更新勾选Drawable的描边效果
     *
     * @param delayUpdate 是否延迟刷新Background
     */
    private void updateCheckedStroke(boolean delayUpdate) {
        // Same steps for the checked gradient, used by stateSets[3].
        boolean needBuildStateList = checkedGradient == null;
        checkedGradient = applyStroke(checkedGradient, checkedStrokeWidth, checkedStrokeColor, dashWidth, dashGap);
        if (!delayUpdate) {
            if (needBuildStateList) {
                applyCornerRadii(true);
                buildStateList();
            }
            updateBackground();
        }
    }

    /**
     * 更新选中Drawable的描边效果
     *
     * @param delayUpdate 是否延迟刷新Background
     */
    private void updateSelectedStroke(boolean delayUpdate) {
        // Same steps for the selected gradient, used by stateSets[4].
        boolean needBuildStateList = selectedGradient == null;
        selectedGradient = applyStroke(selectedGradient, selectedStrokeWidth, selectedStrokeColor, dashWidth, dashGap);
        if (!delayUpdate) {
            if (needBuildStateList) {
                applyCornerRadii(true);
                buildStateList();
            }
            updateBackground();
        }
    }

    //******************************************************************************************************
    //********************************************* 圆角相关start *********************************************
    //******************************************************************************************************

    private void updateCornerRadii(boolean delayUpdate) {
        // A cornerRadius of 0 or more, including 0, overrides every per-corner value; -1 uses
        // them. Example: cornerRadius -1, topLeft 6 and bottomRight 2 give {6,6,0,0,2,2,0,0}.
        if (cornerRadius >= 0) {
            cornerRadii[0] = cornerRadius;
            cornerRadii[1] = cornerRadius;
            cornerRadii[2] = cornerRadius;
            cornerRadii[3] = cornerRadius;
            cornerRadii[4] = cornerRadius;
            cornerRadii[5] = cornerRadius;
            cornerRadii[6] = cornerRadius;
            cornerRadii[7] = cornerRadius;
        } else {
            cornerRadii[0] = cornerRadii[1] = topLeftRadius;
            cornerRadii[2] = cornerRadii[3] = topRightRadius;
            cornerRadii[4] = cornerRadii[5] = bottomRightRadius;
            cornerRadii[6] = cornerRadii[7] = bottomLeftRadius;
        }
        applyCornerRadii(delayUpdate);
    }

    private void applyCornerRadii(boolean delayUpdate) {
        // Only existing gradients get the radii; drawable resources given for a state are left
        // unchanged.
        if (bgGradient != null) {
            bgGradient.setCornerRadii(cornerRadii);
        }
        if (pressedGradient != null) {
            pressedGradient.setCornerRadii(cornerRadii);
        }
        if (disabledGradient != null) {
            disabledGradient.setCornerRadii(cornerRadii);
        }
        if (checkedGradient != null) {
            checkedGradient.setCornerRadii(cornerRadii);
        }
        if (selectedGradient != null) {
            selectedGradient.setCornerRadii(cornerRadii);
        }
        if (!delayUpdate) {
            updateBackground();
        }
    }

    //******************************************************************************************************
    //********************************************* 渐变色相关 start ********************************************
    //******************************************************************************************************
    private GradientDrawable.Orientation parseOrientation(TypedArray typedArray) {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        // Values 0 to 7 move the start edge clockwise from top to top-left; for example 6 gives
        // LEFT_RIGHT. Any other value keeps TOP_BOTTOM.
        int index = typedArray.getInt(R.styleable.FlexibleBaseView_flex_gradient_orientation, 0);

        switch (index) {
            case 0:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 1:
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 2:
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 3:
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case 4:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 5:
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 6:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;

            case 7:
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
            default:
                break;
        }
        return orientation;
    }

    private void applyGradientSettings() {
        // Runs only from updateDrawables, so gradients that setters create later keep
        // GradientDrawable's own type, radius and center. The radius only takes effect for the
        // radial type.
        if (bgGradient != null) {
            bgGradient.setGradientType(gradientType);
            bgGradient.setGradientRadius(gradientRadius);
            bgGradient.setGradientCenter(gradientCenterX, gradientCenterY);
        }
        if (pressedGradient != null) {
            pressedGradient.setGradientType(gradientType);
            pressedGradient.setGradientRadius(gradientRadius);
            pressedGradient.setGradientCenter(gradientCenterX, gradientCenterY);
        }
        if (disabledGradient != null) {
            disabledGradient.setGradientType(gradientType);
            disabledGradient.setGradientRadius(gradientRadius);
            disabledGradient.setGradientCenter(gradientCenterX, gradientCenterY);
        }
        if (checkedGradient != null) {
            checkedGradient.setGradientType(gradientType);
            checkedGradient.setGradientRadius(gradientRadius);
            checkedGradient.setGradientCenter(gradientCenterX, gradientCenterY);
        }
        if (selectedGradient != null) {
            selectedGradient.setGradientType(gradientType);
            selectedGradient.setGradientRadius(gradientRadius);
            selectedGradient.setGradientCenter(gradientCenterX, gradientCenterY);
        }
    }

    //******************************************************************************************************
    //********************************************* 工具方法 *****************************************
    //******************************************************************************************************

    /**
     * 解析状态颜色属性，返回{值类型(1颜色、2渐变色、3drawable), 颜色, 渐变色数组, drawable}
     */
    private Object[] parseStateColor(TypedArray typedArray, int styleable) {
        int valueType;
        int result = 0;
        int[] resultColors = null;
        Drawable drawable = null;
        // getResourceId returns 0 for a literal value such as #FF0000 and for an absent attribute.
        // In the absent case getColor yields 0, which callers treat as unset.
        int typeId = typedArray.getResourceId(styleable, 0);

        if (typeId == 0) {//不是资源id，直接按固定颜色读取
            result = typedArray.getColor(styleable, 0);
            valueType = 1;
        } else {
            String type = context.getResources().getResourceTypeName(typeId);
            // Both arrays come from the same resource and are cut to the shorter length. Each
            // entry uses the parsed string when it is non-empty and the int value otherwise.
            if (SafeCollections.stringEquals("array", type)) {//渐变色
                String[] stringColors = context.getResources().getStringArray(typeId);
                int[] intColors = context.getResources().getIntArray(typeId);
                resultColors = new int[Math.min(intColors.length, stringColors.length)];
                for (int i = 0; i < resultColors.length; i++) {
                    String stringColor = stringColors[i];
                    int intColor = SafeCollections.getInt(intColors, i);
                    resultColors[i] = TextUtils.isEmpty(stringColor) ? intColor : SafeFormatUtils.safeParseColor(stringColor);
                }
                valueType = 2;
            } else if (SafeCollections.stringEquals("color", type)) {//资源颜色
                result = typedArray.getColor(styleable, 0);
                valueType = 1;
            } else if (SafeCollections.stringEquals("mipmap", type) || SafeCollections.stringEquals("drawable", type)) {//drawable文件或图片
                drawable = typedArray.getDrawable(styleable);
                valueType = 3;
            } else {
                // Any other resource type gives type 1 with color 0, so that state counts as
                // unset.
                valueType = 1;
            }
        }

        return new Object[]{valueType, result, resultColors, drawable};
    }

    private void addStateDrawable(int[] stateSet, Drawable drawable, Drawable gradientDrawable) {
        if (null == stateListDrawable) {
            return;
        }

        // A drawable resource for the state wins over its gradient. With neither, the state gets
        // no entry and a view in that state falls through to later sets.
        if (drawable != null) {
            stateListDrawable.addState(stateSet, drawable);
        } else if (gradientDrawable != null) {
            stateListDrawable.addState(stateSet, gradientDrawable);
        }
    }

    private GradientDrawable applySolidColor(GradientDrawable gradientDrawable, int fill) {
        // Creates the gradient on first use; otherwise only the fill changes, keeping the existing
        // stroke and corners.
        if (null == gradientDrawable) {
            gradientDrawable = new GradientDrawable();
        }
        gradientDrawable.setColor(fill);
        return gradientDrawable;
    }

    private GradientDrawable applyGradientColors(GradientDrawable gradientDrawable, int[] colors) {
        if (null == gradientDrawable) {
            gradientDrawable = new GradientDrawable();
        }

        // From API 16 the drawable is updated in place and keeps its stroke and corners. Earlier
        // releases replace it with a new one, so stroke and corners must be applied after this
        // call, as updateDrawables does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gradientDrawable.setOrientation(orientation);
            gradientDrawable.setColors(colors);
        } else {//低版本重新创建Drawable
            gradientDrawable = new GradientDrawable(orientation, colors);
        }
        return gradientDrawable;
    }

    private GradientDrawable applyStroke(GradientDrawable gradientDrawable, int strokeWidth, int strokeColor, float dashWidth, float dashGap) {
        // A missing gradient is created only for a visible stroke, meaning width > 0 and a
        // non-zero color. For example, width 2 with color 0 leaves it null, while an existing
        // gradient always takes the new stroke, even at width 0.
        if (gradientDrawable == null && strokeWidth > 0 && strokeColor != 0) {
            gradientDrawable = new GradientDrawable();
        }
        if (null != gradientDrawable) {
            gradientDrawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
        }
        return gradientDrawable;
    }
}
