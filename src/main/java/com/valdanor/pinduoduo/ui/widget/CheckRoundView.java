/*
 * Two-icon check control. It inflates a layout holding a checked and an unchecked IconView into
 * itself, shows one of them according to the chosen flag, and flips the flag on each click.
 * Attributes may override the icons' text, colors and size. A single ChosenListener hears every
 * change made through setChosen, clicks included.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.widget.IconView;

public class CheckRoundView extends FrameLayout {
    /**
     * Starts true, but the icons keep the inflated layout's visibility until setChosen first runs.
     */
    private boolean chosen = true;
    private IconView checkedIcon, uncheckedIcon;
    private ChosenListener chosenListener;

    public CheckRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // bindViews must run first, because readAttributes writes into the icons it finds.
        bindViews();
        readAttributes(context, attrs);
    }

    public CheckRoundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckRoundView);
        String checkedIconText = typedArray.getString(R.styleable.CheckRoundView_check_round_checked_text);
        String uncheckedIconText = typedArray.getString(R.styleable.CheckRoundView_check_round_unchecked_text);
        // -1 is the default when an attribute is absent. Colors are applied only when set, and
        // the size only when 0 or more.
        int checkedIconTextColor = typedArray.getColor(R.styleable.CheckRoundView_check_round_checked_text_color, -1);
        int uncheckedIconTextColor = typedArray.getColor(R.styleable.CheckRoundView_check_round_unchecked_text_color, -1);
        // hasValue is needed because -1 is itself a valid color (opaque white), so the default
        // alone cannot mark absence.
        boolean hasCheckedIconTextColor = typedArray.hasValue(R.styleable.CheckRoundView_check_round_checked_text_color);
        boolean hasUncheckedIconTextColor = typedArray.hasValue(R.styleable.CheckRoundView_check_round_unchecked_text_color);
        // The pixel size is later applied with COMPLEX_UNIT_PX, so it is not scaled a second time.
        int iconTextSize = typedArray.getDimensionPixelSize(R.styleable.CheckRoundView_check_round_text_size, -1);
        typedArray.recycle();
        if (!TextUtils.isEmpty(checkedIconText)) {
            checkedIcon.setText(checkedIconText);
        }
        if (!TextUtils.isEmpty(uncheckedIconText)) {
            uncheckedIcon.setText(uncheckedIconText);
        }
        if (hasCheckedIconTextColor) {
            checkedIcon.setTextColor(checkedIconTextColor);
        }
        if (hasUncheckedIconTextColor) {
            uncheckedIcon.setTextColor(uncheckedIconTextColor);
        }
        if (iconTextSize >= 0) {
            checkedIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
            uncheckedIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconTextSize);
        }
    }

    private void bindViews() {
        SafeCollections.inflate(getContext(), R.layout.app_base_view_check_round, this);
        checkedIcon = (IconView) findViewById(R.id.icon_checked);
        uncheckedIcon = (IconView) findViewById(R.id.icon_unchecked);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles through setChosen, so a click both updates the icons and notifies the
                // listener.
                setChosen(!chosen);
            }
        });
    }

    /**
     * Holds one listener only; a new one replaces the old, and null stops notifications.
     */
    public void setCallback(ChosenListener chosenListener) {
        this.chosenListener = chosenListener;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        if (chosen) {
            checkedIcon.setVisibility(VISIBLE);
            uncheckedIcon.setVisibility(GONE);
        } else {
            checkedIcon.setVisibility(GONE);
            uncheckedIcon.setVisibility(VISIBLE);
        }
        // Fires on every call, including calls that leave the value unchanged.
        if (chosenListener != null) {
            chosenListener.onChosenChanged(this.chosen);
        }
    }

    public interface ChosenListener {
        void onChosenChanged(boolean chosen);
    }
}
