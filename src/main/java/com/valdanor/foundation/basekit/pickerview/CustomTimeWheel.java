/*
 * Drives four wheels (start hour, start minute, end hour, end minute) that pick a daily time range
 * in half-hour steps. The constructor finds the wheels in the given view and presets them from a
 * range string, whose first two H:mm matches become the start and end. Hour wheels list 0 to 23
 * and wrap around; minute wheels hold only "00" and "30" and do not wrap. getSelectedTime turns
 * the wheel positions back into zero-padded "HH:mm" strings.
 */
package com.valdanor.foundation.basekit.pickerview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.pickerview.adapters.NumberWheelAdapter;
import com.valdanor.foundation.basekit.pickerview.config.PickerOptions;
import com.valdanor.foundation.basekit.pickerview.data.source.DateRangeCalculator;
import com.valdanor.foundation.basekit.pickerview.wheel.WheelView;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomTimeWheel {

    PickerOptions options;
    Context context;
    DateRangeCalculator rangeCalculator;
    String timeRange;
    WheelView endHourWheel;
    WheelView endMinuteWheel;
    WheelView startHourWheel;
    WheelView startMinuteWheel;

    /**
     * setupWheels runs here, so all four wheels are found and preset before the constructor
     * returns.
     */
    public CustomTimeWheel(View wheels, PickerOptions options, String timeRange) {
        this.options = options;
        this.timeRange = timeRange;
        rangeCalculator = new DateRangeCalculator(options);
        this.context = wheels.getContext();
        setupWheels(wheels);
    }

    public void setupWheels(View wheels) {

        findWheels(wheels);
        // Needs at least two H:mm matches; otherwise both times start at 00:00.
        List<String> hourEntity = findMatches(timeRange, "\\d+:\\d+");
        if (isEmpty(hourEntity) || SafeCollections.size(hourEntity) < 2) {
            setHours(0, 0);
            setMinutes("00", "00");
            return;
        }
        String startHour = SafeCollections.get(findMatches(timeRange, "\\d+:\\d+"), 0);
        String endHour = SafeCollections.get(findMatches(timeRange, "\\d+:\\d+"), 1);
        // Expects zero-padded "HH:mm": characters 0–1 are the hour and 3–4 the minutes. For
        // "09:00-18:30" this gives hour1 = 9, hour2 = 18, minute1 = "00" and minute2 = "30".
        int hour1 = Integer.valueOf(SafeIndexUtils.safeSubstringRange(startHour, 0, 2));
        int hour2 = Integer.valueOf(SafeIndexUtils.safeSubstringRange(endHour, 0, 2));
        String minute1 = SafeIndexUtils.safeSubstringRange(startHour, 3, 5);
        String minute2 = SafeIndexUtils.safeSubstringRange(endHour, 3, 5);
        PLog.i("CustomTimeWheel", "hour1:%s,hour2=%s,minute1=%s,minute2=%s", hour1, hour2, minute1, minute2);
        // The hour adapters start at 0, so each hour value is used directly as the wheel's item
        // index.
        setHours(NullUnboxGuard.unboxInteger(hour1), NullUnboxGuard.unboxInteger(hour2));
        setMinutes(minute1, minute2);

    }

    void findWheels(View wheels) {
        startHourWheel = wheels.findViewById(R.id.select_start_hour);
        startMinuteWheel = wheels.findViewById(R.id.select_start_minute);
        endHourWheel = wheels.findViewById(R.id.select_end_hour);
        endMinuteWheel = wheels.findViewById(R.id.select_end_minute);
    }

    /**
     * Replaces both hour adapters and then selects the given hours; for example hour2 = 18 selects
     * item 18.
     */
    void setHours(int hour1, int hour2) {

        setHourAdapters();

        endHourWheel.setCurrentItem(hour2);
        endHourWheel.setCyclic(true);
        startHourWheel.setCurrentItem(hour1);
        startHourWheel.setCyclic(true);
    }

    void setMinutes(String minute1, String minute2) {
        setMinuteAdapters();

        // 假设只有"00"和"30"两种，否则应当动态设置adapter
        endMinuteWheel.setCurrentItem(TextUtils.equals("30", minute2) ? 1 : 0);
        endMinuteWheel.setCyclic(false);
        startMinuteWheel.setCurrentItem(TextUtils.equals("30", minute1) ? 1 : 0);
        startMinuteWheel.setCyclic(false);
    }

    /**
     * Reverses the preset: item 7 becomes "07" and item 18 stays "18", while minute item 0 gives
     * "00" and any other item gives "30". Wheels at 7/0 and 18/1 therefore yield
     * TimeEntity("07:00", "18:30").
     */
    public TimeEntity getSelectedTime() {
        String starthour = startHourWheel.getCurrentItem() < 10 ? "0".concat(String.valueOf(startHourWheel.getCurrentItem())) : String.valueOf(startHourWheel.getCurrentItem());
        String endhour = endHourWheel.getCurrentItem() < 10 ? "0".concat(String.valueOf(endHourWheel.getCurrentItem())) : String.valueOf(endHourWheel.getCurrentItem());
        String startminute = startMinuteWheel.getCurrentItem() == 0 ? "00" : "30";
        String endminute = endMinuteWheel.getCurrentItem() == 0 ? "00" : "30";
        return new TimeEntity(starthour.concat(":").concat(startminute), endhour.concat(":").concat(endminute));
    }

    void setHourAdapters() {
        // Both hour adapters cover 0..23 so that item index and hour are the same number.
        NumberWheelAdapter s_adapter = new NumberWheelAdapter(context, 0, 23, "%02d", options.hourFormat);
        s_adapter.setConfig(options);
        startHourWheel.setViewAdapter(s_adapter);
        NumberWheelAdapter e_adapter = new NumberWheelAdapter(context, 0, 23, "%02d", options.hourFormat);
        e_adapter.setConfig(options);
        endHourWheel.setViewAdapter(e_adapter);

    }

    void setMinuteAdapters() {
        NumberWheelAdapter s_adapter = new NumberWheelAdapter(context, true, Arrays.asList("00", "30"));
        s_adapter.setConfig(options);
        endMinuteWheel.setViewAdapter(s_adapter);
        NumberWheelAdapter e_adapter = new NumberWheelAdapter(context, true, Arrays.asList("00", "30"));
        e_adapter.setConfig(options);
        startMinuteWheel.setViewAdapter(e_adapter);
    }

    /**
     * Treats both a null list and an empty list as empty, before the matches are read.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || SafeCollections.size(list) == 0;
    }

    /**
     * Collects every non-overlapping match from left to right; "09:00-18:30" with "\d+:\d+" gives
     * ["09:00", "18:30"], and an empty list means no match.
     */
    public static List<String> findMatches(String source, String regex) {
        List<String> result = new ArrayList<>();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);

        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result;
    }
}
