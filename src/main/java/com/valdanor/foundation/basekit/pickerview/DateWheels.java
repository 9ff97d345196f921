/*
 * Builds a cascading date-time picker of five wheels (year, month, day, hour, minute) whose bounds
 * come from DateRangeCalculator. Each wheel's item index is an offset from the minimum the
 * calculator allows for the values above it. getYear through getMinute rebuild a value by adding
 * that minimum back, each calling the getters above it. Moving an upper wheel rebuilds the
 * adapters below it, jumps them to the first item when the upper value is at its minimum, and
 * clamps an index that falls past the new end. The picker type hides wheels it does not need, and
 * the refresh methods skip a wheel whose visibility is GONE.
 */
package com.valdanor.foundation.basekit.pickerview;

import android.content.Context;
import android.view.View;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.pickerview.adapters.NumberWheelAdapter;
import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;
import com.valdanor.foundation.basekit.pickerview.data.source.DateRangeCalculator;
import com.valdanor.foundation.basekit.pickerview.utils.WheelVisibility;
import com.valdanor.foundation.basekit.pickerview.wheel.OnWheelChangedListener;
import com.valdanor.foundation.basekit.pickerview.wheel.WheelView;

import java.util.Calendar;

public class DateWheels {

    PickerOptions options;
    Context context;
    DateRangeCalculator rangeCalculator;
    /**
     * Adapters are recreated on every refresh; these fields hold the latest ones so their item
     * counts can clamp the wheels.
     */
    NumberWheelAdapter dayAdapter;
    NumberWheelAdapter hourAdapter;
    NumberWheelAdapter minuteAdapter;
    NumberWheelAdapter monthAdapter;
    NumberWheelAdapter yearAdapter;
    WheelView dayWheel;
    WheelView hourWheel;
    WheelView minuteWheel;
    WheelView monthWheel;
    WheelView yearWheel;

    /**
     * Setup order matters: each init reads the getters for the levels above it, so the year must
     * be positioned before the month, the month before the day, and so on down.
     */
    public DateWheels(View wheels, PickerOptions options) {
        this.options = options;
        rangeCalculator = new DateRangeCalculator(options);
        this.context = wheels.getContext();
        setupWheels(wheels);
    }

    public void setupWheels(View wheels) {

        findWheels(wheels);
        initYearWheel();
        initMonthWheel();
        initDayWheel();
        initHourWheel();
        initMinuteWheel();

    }

    void findWheels(View contentView) {

        yearWheel = contentView.findViewById(R.id.wheel_view_year);
        monthWheel = contentView.findViewById(R.id.wheel_view_month);
        dayWheel = contentView.findViewById(R.id.wheel_view_day);
        hourWheel = contentView.findViewById(R.id.wheel_view_hour);
        minuteWheel = contentView.findViewById(R.id.wheel_view_minute);

        // Only the listed types hide wheels, and any other type keeps all five visible; the year
        // wheel gets its adapter even when hidden.
        switch (options.type) {
            case MONTH_DAY_HOUR_MIN:
                WheelVisibility.hideWheels(yearWheel);
                break;
            case HOURS_MINS:
                WheelVisibility.hideWheels(yearWheel, monthWheel, dayWheel);
                break;
            case YEAR_MONTH_DAY:
                WheelVisibility.hideWheels(hourWheel, minuteWheel);
                break;
            case YEAR_MONTH:
                WheelVisibility.hideWheels(dayWheel, hourWheel, minuteWheel);
                break;
            case YEAR:
                WheelVisibility.hideWheels(monthWheel, dayWheel, hourWheel, minuteWheel);
                break;
        }
        // Each wheel registers the listener of every level below it, so moving the year rebuilds
        // month, day, hour and minute, while moving the hour rebuilds only the minute.
        yearWheel.addChangingListener(yearChangedListener);
        yearWheel.addChangingListener(monthChangedListener);
        yearWheel.addChangingListener(dayChangedListener);
        yearWheel.addChangingListener(hourChangedListener);
        monthWheel.addChangingListener(monthChangedListener);
        monthWheel.addChangingListener(dayChangedListener);
        monthWheel.addChangingListener(hourChangedListener);
        dayWheel.addChangingListener(dayChangedListener);
        dayWheel.addChangingListener(hourChangedListener);
        hourWheel.addChangingListener(hourChangedListener);
    }

    void initYearWheel() {
        int minYear = rangeCalculator.getMinYear();
        int maxYear = rangeCalculator.getMaxYear();

        yearAdapter = new NumberWheelAdapter(context, minYear, maxYear, "%02d", options.yearFormat);
        yearAdapter.setConfig(options);
        yearWheel.setViewAdapter(yearAdapter);

        // Selects the calculator's current year as an offset: with minimum year Y and current year
        // Y+2, item 2 is selected.
        yearWheel.setCurrentItem(rangeCalculator.getCurrentTime().year - minYear);
    }

    void initMonthWheel() {

        refreshMonthWheel();

        // The year is read back from the wheel, so the month offset uses the minimum month of the
        // year actually selected.
        int currentMonth = rangeCalculator.getCurrentTime().month;
        int currentYear = getYear();
        int minMonth = rangeCalculator.getMinMonth(currentYear);
        monthWheel.setCurrentItem(currentMonth - minMonth);

        monthWheel.setCyclic(options.cyclic);
    }

    void initDayWheel() {

        refreshDayWheel();

        int currentDay = rangeCalculator.getCurrentTime().day;
        int year = getYear();
        int month = getMonth();
        int minDay = rangeCalculator.getMinDay(year, month);
        // Offset from the selected month's minimum day: current day 17 with minimum day 5 selects
        // item 12.
        dayWheel.setCurrentItem(currentDay - minDay);

        dayWheel.setCyclic(options.cyclic);
    }

    void initHourWheel() {

        refreshHourWheel();

        int currentHour = rangeCalculator.getCurrentTime().hour;
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        int minHour = rangeCalculator.getMinHour(year, month, day);
        hourWheel.setCurrentItem(currentHour - minHour);

        hourWheel.setCyclic(options.cyclic);
    }

    void initMinuteWheel() {

        refreshMinuteWheel();

        int currentMinute = rangeCalculator.getCurrentTime().minute;
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        int hour = getHour();
        int minMinute = rangeCalculator.getMinMinute(year, month, day, hour);
        minuteWheel.setCurrentItem(currentMinute - minMinute);

        minuteWheel.setCyclic(options.cyclic);
    }

    /**
     * Each listener refreshes exactly one wheel; the spread to lower levels comes from how
     * findWheels registers them.
     */
    OnWheelChangedListener yearChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            refreshMonthWheel();
        }
    };

    OnWheelChangedListener monthChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            refreshDayWheel();
        }
    };

    OnWheelChangedListener dayChangedListener= new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            refreshHourWheel();
        }
    };

    OnWheelChangedListener hourChangedListener= new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            refreshMinuteWheel();
        }
    };

    void refreshMonthWheel() {

        // When the wheel is hidden it is left alone and keeps whatever adapter and position it
        // already had.
        if (monthWheel.getVisibility() == View.GONE) {
            return;
        }

        int year = getYear();
        int minMonth = rangeCalculator.getMinMonth(year);
        int maxMonth = rangeCalculator.getMaxMonth(year);

        monthAdapter = new NumberWheelAdapter(context, minMonth, maxMonth, "%02d", options.monthFormat);
        monthAdapter.setConfig(options);
        monthWheel.setViewAdapter(monthAdapter);

        // At the minimum year the month wheel jumps to its first item without animation; in any
        // other year the old index stays unless it is past the new end.
        if (rangeCalculator.isMinYear(year)) {
            monthWheel.setCurrentItem(0, false);
        }

        clampToLastItem(monthWheel, monthAdapter.getItemsCount(), false);
    }

    void refreshDayWheel() {

        if (dayWheel.getVisibility() == View.GONE) {
            return;
        }

        int year = getYear();
        int month = getMonth();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + yearWheel.getCurrentItem());
        calendar.set(Calendar.MONTH, month);

        // Day bounds come from the calculator for the selected year and month, so the item count
        // can change when either of them moves.
        int maxDay = rangeCalculator.getMaxDay(year, month);
        int minDay = rangeCalculator.getMinDay(year, month);

        dayAdapter = new NumberWheelAdapter(context, minDay, maxDay, "%02d", options.dayFormat);
        dayAdapter.setConfig(options);
        dayWheel.setViewAdapter(dayAdapter);

        if (rangeCalculator.isMinMonth(year, month)) {
            // Unlike the other wheels, this reset and the clamp below are animated.
            dayWheel.setCurrentItem(0, true);
        }

        clampToLastItem(dayWheel, dayAdapter.getItemsCount(), true);
    }

    // Clamp when the new range is shorter: index 30 with a 30-item adapter moves to 29.
    private static void clampToLastItem(WheelView wheel, int itemCount, boolean animated) {
        if (wheel.getCurrentItem() >= itemCount) {
            wheel.setCurrentItem(itemCount - 1, animated);
        }
    }

    void refreshHourWheel() {

        if (hourWheel.getVisibility() == View.GONE) {
            return;
        }

        int year = getYear();
        int month = getMonth();
        int day = getDay();
        // Hour bounds depend on the full selected date; at the minimum day the hour wheel jumps to
        // its first item.
        int minHour = rangeCalculator.getMinHour(year, month, day);
        int maxHour = rangeCalculator.getMaxHour(year, month, day);

        hourAdapter = new NumberWheelAdapter(context, minHour, maxHour, "%02d", options.hourFormat);
        hourAdapter.setConfig(options);
        hourWheel.setViewAdapter(hourAdapter);

        if (rangeCalculator.isMinDay(year, month, day)) {
            hourWheel.setCurrentItem(0, false);
        }

        clampToLastItem(hourWheel, hourAdapter.getItemsCount(), false);
    }

    void refreshMinuteWheel() {

        if (minuteWheel.getVisibility() == View.GONE) {
            return;
        }

        int year = getYear();
        int month = getMonth();
        int day = getDay();
        int hour = getHour();
        // Minute bounds depend on the selected date and hour, so a change at any level above can
        // shrink this range.
        int minMinute = rangeCalculator.getMinMinute(year, month, day, hour);
        int maxMinute = rangeCalculator.getMaxMinute(year, month, day, hour);

        minuteAdapter = new NumberWheelAdapter(context, minMinute, maxMinute, "%02d", options.minuteFormat);
        minuteAdapter.setConfig(options);
        minuteWheel.setViewAdapter(minuteAdapter);

        if (rangeCalculator.isMinHour(year, month, day, hour)) {
            minuteWheel.setCurrentItem(0, false);
        }

        clampToLastItem(minuteWheel, minuteAdapter.getItemsCount(), false);

    }

    /**
     * Item index plus minimum year: minimum Y with item 3 gives Y+3.
     */
    public int getYear() {
        int currentYear = yearWheel.getCurrentItem();
        int minYear = rangeCalculator.getMinYear();
        return currentYear + minYear;
    }

    /**
     * The minimum month is taken for the selected year, so the same index can mean different
     * months in different years; minimum month 4 with item 2 gives month 6.
     */
    public int getMonth() {
        int year = getYear();
        int currentMonth = monthWheel.getCurrentItem();
        int minMonth = rangeCalculator.getMinMonth(year);
        return currentMonth + minMonth;
    }

    public int getDay() {
        int year = getYear();
        int month = getMonth();
        int currentDay = dayWheel.getCurrentItem();
        int minDay = rangeCalculator.getMinDay(year, month);
        return currentDay + minDay;
    }

    public int getHour() {
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        int currentHour = hourWheel.getCurrentItem();
        int minHour = rangeCalculator.getMinHour(year, month, day);
        return currentHour + minHour;
    }

    /**
     * Like the other getters, this recomputes every level above it on each call, so the result
     * holds only while no wheel moves in between.
     */
    public int getMinute() {
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        int hour = getHour();
        int currentMinute = minuteWheel.getCurrentItem();
        int minMinute = rangeCalculator.getMinMinute(year, month, day, hour);
        return currentMinute + minMinute;
    }

}
