/*
 * Shows a wheel of the day numbers for one year and month, optionally narrowed by a min and a max
 * date. Each year, month or bound setter stores its value and calls updateDays, which rebuilds the
 * list and re-snaps the selection. Selection goes by list index, so the day number is converted by
 * subtracting the list's first day. The shared calendar keeps the displayed month's last day for
 * later range checks.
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
import java.util.Calendar;
import java.util.List;

/**
 * 日期滚轮选择器
 */
public class DayWheelView extends WheelView<Integer> {

    /**
     * The month is 1-based: the constructor adds 1 to Calendar.MONTH and updateDays subtracts it
     * again.
     */
    private int year , month;

    /**
     * -1 means no bound is set; the isMin/isMax checks apply a bound only when its value is above
     * 0.
     */
    private int minYear = -1;
    private int maxYear = -1;

    private int minMonth = -1;
    private int maxMonth = -1;

    private int minDay = -1;
    private int maxDay = -1;

    /**
     * After updateDays this calendar holds the last day of the displayed month, and
     * selectDayWithDuration reads that day as its upper limit.
     */
    private Calendar calendar = Calendar.getInstance();

    public DayWheelView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public DayWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each attribute falls back to today's date when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayWheelView);
        year = typedArray.getInt(R.styleable.DayWheelView_wheel_year,calendar.get(Calendar.YEAR));
        month = typedArray.getInt(R.styleable.DayWheelView_wheel_month,calendar.get(Calendar.MONTH) + 1);
        int day = typedArray.getInt(R.styleable.DayWheelView_wheel_day,calendar.get(Calendar.DAY_OF_MONTH));
        typedArray.recycle();

        // The list must exist before setSelectedDay, because selection is by list index.
        this.updateDays();
        this.setSelectedDay(day);
    }

    public void setYearMonth(int year,int month){
        this.year = year;
        this.month = month;
        this.updateDays();
    }

    public void setYear(int year){
        this.year = year;
        this.updateDays();
    }

    public int getYear(){
        return this.year;
    }

    public void setMonth(int month){
        this.month = month;
        this.updateDays();
    }

    public int getMonth(){
        return this.month;
    }

    public void setMinDate(int minYear, int minMonth, int minDay){
        this.minYear = minYear;
        this.minMonth = minMonth;
        this.minDay = minDay;
        this.updateDays();
        // After the bounds change, a selection that now breaks them is moved to the bound.
        this.clampDay(NullUnboxGuard.unboxInteger(getSelectedItemData()));
    }

    public void setMaxDate(int maxYear, int maxMonth, int maxDay){
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
        this.updateDays();
        this.clampDay(NullUnboxGuard.unboxInteger(getSelectedItemData()));
    }

    private void updateDays(){
        this.calendar.set(Calendar.YEAR,year);
        this.calendar.set(Calendar.MONTH,month - 1);
        // Day 1 is set before the roll so the month is not pushed over when the calendar held,
        // say, day 31 and the new month is shorter; rolling day 1 by -1 wraps to the last day
        // without changing the month, so month 4 gives 30.
        this.calendar.set(Calendar.DAY_OF_MONTH,1);
        this.calendar.roll(Calendar.DAY_OF_MONTH,-1);
        int maxDay = this.calendar.get(Calendar.DAY_OF_MONTH);   //当月份最后一天，如7月份对应31,2月份对应28或29
        int minDay = 1;
          // With the flag on, both bounds are applied separately, so a month that is both min and
          // max gives the range maxDay..minDay. With it off, only the min bound applies in that
          // case.
          if(AbTestFlags.isMaxMinSameCaseFixEnabled()){
              // The min bound caps the end of the list: with minDay 10 the list is 1..10.
              if(isMinYear() && isMinMonth()){//当前年是设置的最小年,当前月是设置的最小月
                  maxDay = this.minDay;
              }
              // The max bound lifts the start of the list: with maxDay 10 the list is 10..last
              // day.
              if(isMaxYear() && isMaxMonth()){//当前年是设置的最大年,当前月是设置的最大月
                  minDay = this.maxDay;
              }
          }else if(isMinYear() && isMinMonth()){//当前年是设置的最小年,当前月是设置的最小月
              maxDay = this.minDay;
          }else if(isMaxYear() && isMaxMonth()){//当前年是设置的最大年,当前月是设置的最大月
            minDay = this.maxDay;
        }
        // If the start exceeds the end, for example maxDay 20 and minDay 10 when both apply, the
        // list is empty.
        List<Integer> days = new ArrayList<>();
        for(int day = minDay;day <= maxDay;day++){
            days.add(day);
        }
        super.setData(days);
        this.clampDay(NullUnboxGuard.unboxInteger(getSelectedItemData()));
    }

    public int getSelectedDay(){
        return NullUnboxGuard.unboxInteger(getSelectedItemData());
    }

    public void setSelectedDay(int day){
        this.selectDay(day,false);
    }

    public void selectDay(final int day,boolean animated){
        this.selectDayWithDuration(day,animated,0);
    }

    public void selectDayWithDuration(final int day,boolean animated,int duration){
        // A day outside 1..last day of the month is ignored, and nothing changes.
        int maxDay = this.calendar.get(Calendar.DAY_OF_MONTH);   //当月份最后一天，如7月份对应31,2月份对应28或29
        if(day < 1 || day > maxDay){
            return;
        }
        int selectDay = day;
        if(isBeforeMinDay(day)){
            selectDay = this.minDay;
        }else if(isAfterMaxDay(day)){
            selectDay = this.maxDay;
        }
        this.scrollToDay(selectDay,animated,duration);
    }

    private void scrollToDay(int day,boolean animated,int duration){
        {//滚动到指定索引位置
            // The list starts at maxDay only when the max bound applies; otherwise it starts at 1.
            int minDay = 1;
            if(isMaxYear() && isMaxMonth()){
                minDay = this.maxDay;
            }
            // With maxDay 10 applied, the list is 10..31 and day 15 maps to position 5.
            int targetPosition = day - minDay;
            this.scrollToItemPosition(targetPosition, animated, duration);
        }

    }

    @Override
    public void setData(List<Integer> days) {
        throw new UnsupportedOperationException("You can not invoke setData method in " + DayWheelView.class.getSimpleName() + ".");
    }

    @Override
    protected void onItemSelected(Integer data,int position){
        this.clampDay(NullUnboxGuard.unboxInteger(data));
    }

    private void clampDay(int day){
        if(isBeforeMinDay(day)){
            this.setSelectedDay(this.minDay);
        }else if(isAfterMaxDay(day)){
            this.setSelectedDay(this.maxDay);
        }
    }

    private boolean isBeforeMinDay(int day){
        // A value of -1 or 0 turns this check off. In the bounding month, days above minDay count
        // as out of range.
        return isMinYear() && isMinMonth() && day > this.minDay && this.minDay > 0;//当前日比最小日大
    }

    private boolean isAfterMaxDay(int day){
        return isMaxYear() && isMaxMonth() && day < this.maxDay && this.maxDay > 0;//当前日比最大日小
    }

    private boolean isMinYear(){
        if(AbTestFlags.isEdgeCaseFixEnabled()){
            // With the flag on, any year from minYear onward matches; with it off, only minYear
            // does. The second clause also matches when the year and both year bounds are
            // negative.
            return minYear > 0 && this.year >= minYear || this.year < 0 && minYear < 0 && maxYear < 0;
        }
        return minYear > 0 && this.year == minYear || this.year < 0 && minYear < 0 && maxYear < 0;
    }

    private boolean isMaxYear(){
        if(AbTestFlags.isEdgeCaseFixEnabled()){
            return this.year <= maxYear && maxYear > 0 || this.year < 0 && minYear < 0 && maxYear < 0;
        }
        return this.year == maxYear && maxYear > 0 || this.year < 0 && minYear < 0 && maxYear < 0;
    }

    private boolean isMinMonth(){
        if(AbTestFlags.isEdgeCaseFixEnabled()){
            return minMonth > 0 && this.month >= minMonth || this.month < 0 && minMonth < 0 && maxMonth < 0;
        }
        return minMonth > 0 && this.month == minMonth || this.month < 0 && minMonth < 0 && maxMonth < 0;
    }

    private boolean isMaxMonth(){
        if(AbTestFlags.isEdgeCaseFixEnabled()){
            return this.month <= maxMonth && maxMonth > 0 || this.month < 0 && minMonth < 0 && maxMonth < 0;
        }
        return this.month == maxMonth && maxMonth > 0 || this.month < 0 && minMonth < 0 && maxMonth < 0;
    }
}
