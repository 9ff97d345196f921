/*
 * Shows a wheel of hours from 0 to 23 for a given year, month and day, trimmed when that date
 * matches a min or max date-time. Each date or bound setter stores its value and calls
 * updateHours, which rebuilds the list and re-snaps the selection. The selection is set by list
 * index, and an hour that breaks a bound is moved to that bound.
 */
package com.valdanor.pinduoduo.widget.picker.extension;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.app_base_ui.c.AbTestFlags;
import com.valdanor.pinduoduo.widget.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 小时滚轮选择器
 */
public class HourWheelView extends WheelView<Integer> {
    /**
     * Fields are left at 0, so no min or max check matches until setMinDateTime or setMaxDateTime
     * stores positive values.
     */
    private int year, month, day;

    private int minYear;
    private int maxYear;

    private int minMonth;
    private int maxMonth;

    private int minDay;
    private int maxDay;

    private int minHour;
    private int maxHour;

    public HourWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HourWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HourWheelView);
        // Hour 0 is selected when the attribute is absent.
        int selectedHour = typedArray.getInt(R.styleable.HourWheelView_wheel_selected_hour, 0);
        typedArray.recycle();

        // The list is built first because setSelectedHour selects by index.
        this.updateHours();
        this.setSelectedHour(selectedHour);
    }

    private void updateHours() {
        List<Integer> hours = new ArrayList<>();
        int minHour = 0, maxHour = 23;

        // With the flag on, both trims can apply at once, giving maxHour..minHour. With it off,
        // only the min trim applies when both dates match.
        if (AbTestFlags.isMaxMinSameCaseFixEnabled()) {
            if (isMinYear() && isMinMonth() && isMinDay()) {
                // The min hour caps the end: with minHour 8 the list is 0..8.
                maxHour = this.minHour;
            }

            if (isMaxYear() && isMaxMonth() && isMaxDay()) {
                minHour = this.maxHour;
            }
        } else if (isMinYear() && isMinMonth() && isMinDay()) {
            maxHour = this.minHour;
        } else if (isMaxYear() && isMaxMonth() && isMaxDay()) {
            minHour = this.maxHour;
        }

        // If the start exceeds the end, the list is empty.
        for (int i = minHour; i <= maxHour; i++) {
            hours.add(i);
        }
        super.setData(hours);

        Integer selectedHour = getSelectedItemData();
        // Clamping is skipped when the list gives no selected item, for example when it is empty.
        if (selectedHour != null) {
            clampHour(NullUnboxGuard.unboxInteger(selectedHour));
        }
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.updateHours();
    }

    public void setYear(int year) {
        this.year = year;
        this.updateHours();
    }

    public void setMonth(int month) {
        this.month = month;
        this.updateHours();
    }

    public void setDay(int day) {
        this.day = day;
        this.updateHours();
    }

    public void setMinDateTime(int minYear, int minMonth, int minDay, int minHour) {
        this.minYear = minYear;
        this.minMonth = minMonth;
        this.minDay = minDay;
        this.minHour = minHour;
        this.updateHours();

        // updateHours already clamps; this repeats the check against the new bounds.
        Integer selectedHour = getSelectedItemData();
        if (selectedHour != null) {
            clampHour(NullUnboxGuard.unboxInteger(selectedHour));
        }
    }

    public void setMaxDateTime(int maxYear, int maxMonth, int maxDay, int maxHour) {
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
        this.maxHour = maxHour;
        this.updateHours();

        Integer selectedHour = getSelectedItemData();
        if (selectedHour != null) {
            clampHour(NullUnboxGuard.unboxInteger(selectedHour));
        }
    }

    public void setSelectedHour(int hour) {
        // An hour outside 0..23 is ignored, and nothing changes.
        if(hour < 0 || hour > 23){
            return;
        }
        int selectedHour = hour;
        if (isBeforeMinHour(hour)) {
            selectedHour = this.minHour;
        } else if (isAfterMaxHour(hour)) {
            selectedHour = this.maxHour;
        }

        // The first list entry is maxHour only when the max date matches; otherwise it is 0.
        int minHour = 0;
        {//减去列表首项对应的小时，换算为列表索引
            if (isMaxYear() && isMaxMonth() && isMaxDay()) {
                minHour = this.maxHour;
            }
        }

        // With maxHour 9 applied, the list is 9..23 and hour 14 maps to position 5.
        setSelectedItemPosition(selectedHour - minHour);
    }

    public int getSelectedHour() {
        Integer selectedHour = getSelectedItemData();
        // An empty selection reads as hour 0.
        return selectedHour == null ? 0 : NullUnboxGuard.unboxInteger(selectedHour);
    }

    @Override
    protected void onItemSelected(Integer hour, int position) {
        // A user scroll past a bound is moved back to the bound.
        clampHour(NullUnboxGuard.unboxInteger(hour));
    }

    private void clampHour(int hour) {
        if (isBeforeMinHour(hour)){
            this.setSelectedHour(this.minHour);
        }else if(isAfterMaxHour(hour)){
            this.setSelectedHour(this.maxHour);
        }
    }

    private boolean isBeforeMinHour(int hour) {
        // Unlike DayWheelView, a bound hour of 0 still counts here, because the test is >= 0.
        return isMinYear() && isMinMonth() && isMinDay() && hour > this.minHour && this.minHour >= 0;
    }

    private boolean isAfterMaxHour(int hour) {
        return isMaxYear() && isMaxMonth() && isMaxDay() && hour < this.maxHour && this.maxHour >= 0;
    }

    private boolean isMinYear() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            // With the flag on, years from minYear onward match; with it off, only minYear does. A
            // negative year matches only when both year bounds are also negative.
            return minYear > 0 && this.year >= minYear || this.year < 0 && minYear < 0 && maxYear < 0;
        }
        return minYear > 0 && this.year == minYear || this.year < 0 && minYear < 0 && maxYear < 0;
    }

    private boolean isMaxYear() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            return this.year <= maxYear && maxYear > 0 || this.year < 0 && minYear < 0 && maxYear < 0;
        }
        return this.year == maxYear && maxYear > 0 || this.year < 0 && minYear < 0 && maxYear < 0;
    }

    private boolean isMinMonth() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            return minMonth > 0 && this.month >= minMonth || this.month < 0 && minMonth < 0 && maxMonth < 0;
        }
        return minMonth > 0 && this.month == minMonth || this.month < 0 && minMonth < 0 && maxMonth < 0;
    }

    private boolean isMaxMonth() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            return this.month <= maxMonth && maxMonth > 0 || this.month < 0 && minMonth < 0 && maxMonth < 0;
        }
        return this.month == maxMonth && maxMonth > 0 || this.month < 0 && minMonth < 0 && maxMonth < 0;
    }

    private boolean isMinDay() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            // The day checks follow the same pattern, and all three date checks must match before
            // an hour bound applies.
            return minDay > 0 && this.day >= minDay || this.day < 0 && minDay < 0 && maxDay < 0;
        }
        return minDay > 0 && this.day == minDay || this.day < 0 && minDay < 0 && maxDay < 0;
    }

    private boolean isMaxDay() {
        if (AbTestFlags.isEdgeCaseFixEnabled()) {
            return this.day <= maxDay && maxDay > 0 || this.day < 0 && minDay < 0 && maxDay < 0;
        }
        return this.day == maxDay && maxDay > 0 || this.day < 0 && minDay < 0 && maxDay < 0;
    }
}
