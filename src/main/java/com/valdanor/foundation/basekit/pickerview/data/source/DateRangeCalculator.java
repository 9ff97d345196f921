package com.valdanor.foundation.basekit.pickerview.data.source;

import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;

import java.util.Calendar;

/**
 * Bounds of each wheel for the values chosen on the wheels above it. Months are 1-based. A bound
 * only narrows a wheel while every wheel above it sits on that bound's value; with no bound set the
 * years run ten years either side of the current time.
 */
public class DateRangeCalculator {
    private static final int DEFAULT_YEAR_SPAN = 10;

    private final Time min;
    private final Time max;
    private final Time current;

    public DateRangeCalculator(PickerOptions options) {
        current = new Time(options.currentMillis > 0 ? options.currentMillis : System.currentTimeMillis());
        min = options.minMillis > 0 ? new Time(options.minMillis) : null;
        max = options.maxMillis > 0 ? new Time(options.maxMillis) : null;
    }

    public Time getCurrentTime() {
        return current;
    }

    public int getMinYear() {
        return min != null ? min.year : current.year - DEFAULT_YEAR_SPAN;
    }

    public int getMaxYear() {
        return max != null ? max.year : current.year + DEFAULT_YEAR_SPAN;
    }

    public boolean isMinYear(int year) {
        return min != null && year == min.year;
    }

    public boolean isMaxYear(int year) {
        return max != null && year == max.year;
    }

    public boolean isMinMonth(int year, int month) {
        return isMinYear(year) && month == min.month;
    }

    public boolean isMaxMonth(int year, int month) {
        return isMaxYear(year) && month == max.month;
    }

    public boolean isMinDay(int year, int month, int day) {
        return isMinMonth(year, month) && day == min.day;
    }

    public boolean isMaxDay(int year, int month, int day) {
        return isMaxMonth(year, month) && day == max.day;
    }

    public boolean isMinHour(int year, int month, int day, int hour) {
        return isMinDay(year, month, day) && hour == min.hour;
    }

    public boolean isMaxHour(int year, int month, int day, int hour) {
        return isMaxDay(year, month, day) && hour == max.hour;
    }

    public int getMinMonth(int year) {
        return isMinYear(year) ? min.month : 1;
    }

    public int getMaxMonth(int year) {
        return isMaxYear(year) ? max.month : 12;
    }

    public int getMinDay(int year, int month) {
        return isMinMonth(year, month) ? min.day : 1;
    }

    public int getMaxDay(int year, int month) {
        if (isMaxMonth(year, month)) {
            return max.day;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int getMinHour(int year, int month, int day) {
        return isMinDay(year, month, day) ? min.hour : 0;
    }

    public int getMaxHour(int year, int month, int day) {
        return isMaxDay(year, month, day) ? max.hour : 23;
    }

    public int getMinMinute(int year, int month, int day, int hour) {
        return isMinHour(year, month, day, hour) ? min.minute : 0;
    }

    public int getMaxMinute(int year, int month, int day, int hour) {
        return isMaxHour(year, month, day, hour) ? max.minute : 59;
    }

    /**
     * A point in time split into the wheels' fields; month is 1-based.
     */
    public static class Time {
        public final int year;
        public final int month;
        public final int day;
        public final int hour;
        public final int minute;

        Time(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
    }
}
