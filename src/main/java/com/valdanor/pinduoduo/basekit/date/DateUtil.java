/*
 * Turns timestamps into display strings and back, and compares days, using the device's default
 * time zone and locale. Most entry points first pass the input through getMills, which treats any
 * value below 365 days' worth of milliseconds as seconds and scales it by 1000, so callers may
 * pass either unit. All formatting and parsing go through DateFormatCache, which keeps one
 * SimpleDateFormat per pattern per thread. Day arithmetic comes in two forms: Calendar-based
 * checks that follow the zone's daylight rules, and fixed-length division shifted by the zone's
 * raw offset.
 */
package com.valdanor.pinduoduo.basekit.date;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {

    public static final String FORMAT_DATE = "yyyy-MM-dd";
    public static final String FORMAT_DATE1_TIME = "yyyy/MM/dd HH:mm";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_TIME_SECOND = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_TIME = "HH:mm";
    public static final String FORMAT_DATE_SHORT = "yy-MM-dd";
    public static final String FORMAT_MONTH_DAY = "MM月dd日";
    public static final String FORMAT_DATE_2 = "yyyy.MM.dd";
    public static final String FORMAT_MONTH_DAY_TIME = "MM月dd日  hh:mm";
    public static final String FORMAT_MONTH_DAY_TIME_24 = "MM-dd HH:mm";
    public static final String FORMAT_MONTH_DAY_NORMAL = "MM-dd";
    public static final String FORMAT_MONTH_DAY_NORMAL2 = "MM.dd";
    public static final String FORMAT_YEAR = "yyyy";

    // seconds
    public static final int MINUTE = 60;
    public static final int HOUR = 60 * 60;
    public static final int DAY = 24 * 60 * 60;
    public static final int WEEK = 24 * 60 * 60 * 7;
    public static final int MONTH = 24 * 60 * 60 * 30;
    public static final int YEAR = 24 * 60 * 60 * 365;

    private static final long SECOND_LEVEL_VALUE = 1000L;
    /**
     * The 1000L long factor makes these millisecond values longs, so YEAR_LEVEL_VALUE
     * (31,536,000,000) does not overflow.
     */
    private static final long MINUTE_LEVEL_VALUE = MINUTE * SECOND_LEVEL_VALUE;//one minute's millisecond 1 * 60 * 1000
    private static final long HOUR_LEVEL_VALUE = HOUR * SECOND_LEVEL_VALUE;//one hour's millisecond 1 * 60 * 60 * 1000
    private static final long DAY_LEVEL_VALUE = DAY * SECOND_LEVEL_VALUE;//one day's millisecond 24 * 60 * 60 * 1000
    private static final long MONTH_LEVEL_VALUE = MONTH * SECOND_LEVEL_VALUE;//one month's millisecond
    private static final long YEAR_LEVEL_VALUE = YEAR * SECOND_LEVEL_VALUE;//one year's millisecond

    /**
     * @param startTime   start time(timeStamp)
     * @param currentTime current time(timeStamp)
     * @return the time description string from the specified timeStamp to the specified currentTime
     */
    public static String getDescriptionTimeFromTimestamp(long startTime, long currentTime) {
        // Both ends are normalized first, so a seconds start and a milliseconds current time can
        // be mixed.
        long mills = getMills(currentTime);
        long startMills = getMills(startTime);
        long passedTime = (mills - startMills) / 1000;

        // Checks run from largest unit down with strict ">", so exactly 3600 seconds gives 60
        // minute-units while 7200 gives 2 hour-units. Anything up to 60 seconds, and any negative
        // gap, gives the just-now string.
        return passedTime > YEAR ? (passedTime / YEAR + StringUtil.getString(R.string.utils_years_ago))
                : passedTime > MONTH ? (passedTime / MONTH + StringUtil.getString(R.string.utils_monthes_ago))
                : passedTime > DAY ? (passedTime / DAY + StringUtil.getString(R.string.utils_days_ago))
                : passedTime > HOUR ? (passedTime / HOUR + StringUtil.getString(R.string.utils_hour_ago))
                : passedTime > MINUTE ? (passedTime / MINUTE + StringUtil.getString(R.string.utils_minutes_ago))
                : StringUtil.getString(R.string.utils_just_now);
    }

    public static String getDescriptionTimeFromTimestamp(long startTime, long currentTime, TimeDescriber timeDescriber) {
        // A null describer falls back to the built-in relative description.
        return timeDescriber == null ? getDescriptionTimeFromTimestamp(startTime, currentTime) : timeDescriber.describe(startTime, currentTime);
    }

    public static String getDescriptionTimeFromTimestamp(long startTime) {
        return getDescriptionTimeFromTimestamp(startTime, System.currentTimeMillis());
    }


    /**
     * Formats as yyyy.MM.dd
     */
    public static String formatDate(long timestamp) {
        return longToString(timestamp,FORMAT_DATE_2);
    }

    @Deprecated
    public static boolean MallOnlineCustomInService() {
        Calendar calendar = getCalendar(System.currentTimeMillis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);//24小时制
        // Both bounds are inclusive on the hour only, so 19:59 still returns true and 20:00
        // returns false.
        return hour >= 9 && hour <= 19;
    }


    /**
     * 订单列表时间显示 ：
     * <p>
     * 24小时制 展示 12-01 8:16
     * <p>
     * 12小时制 展示 12-02 下午2:16
     */
    public static String getOrderCardTimeFromTimestamp(Context context, long timestamp) {
        if (is24HourFormat(context)) {
            // The input is expected in seconds here; after scaling, longToString's own getMills
            // leaves it unchanged because it is above the threshold.
            return longToString(timestamp * 1000, FORMAT_MONTH_DAY_TIME_24);
        } else {
            return longToString(timestamp * 1000, FORMAT_MONTH_DAY_NORMAL) + " " + get12HourTime(timestamp);
        }
    }

    public static String getOrderCardTimeFromTimestamp(boolean is24HourFormat, long timestamp) {
        // 兼容 秒级时间戳 与毫秒级差异
        long mills = getMills(timestamp);

        if (is24HourFormat) {
            return longToString(mills, FORMAT_MONTH_DAY_TIME_24);
        } else {
            // get12HourTime receives the already-normalized value, so it does not rescale it.
            return longToString(mills, FORMAT_MONTH_DAY_NORMAL) + " " + get12HourTime(mills);
        }

    }

    public static String getTimeFromTimestampShort(Context context, long timestamp) {
        long mills = getMills(timestamp);

        if (is24HourFormat(context)) {
            // isToday needs milliseconds, which is why the value is normalized before this check.
            if (isToday(mills)) {
                return longToString(mills, FORMAT_TIME);
            } else {
                return longToString(mills, FORMAT_DATE_SHORT);
            }
        } else {
            if (isToday(mills)) {
                return get12HourTime(mills);
            } else {
                return longToString(mills, FORMAT_DATE_SHORT);
            }
        }
    }

    /**
     * 12小时制时间拼装,上午下午
     */
    public static String get12HourTime(long timestamp) {
        long mills = getMills(timestamp);
        boolean ispm;

        Calendar calendar = getCalendar(mills);

        ispm = calendar.get(Calendar.AM_PM) == Calendar.PM;
        if (ispm) {
            // Afternoon uses "hh" to show 1 to 12, while morning uses "HH", so the midnight hour
            // prints as 00 rather than 12.
            return StringUtil.getString(R.string.utils_afternoon) + longToString(mills, "hh:mm");
        } else {
            return StringUtil.getString(R.string.utils_morning) + longToString(mills, "HH:mm");
        }
    }

    /**
     * @param format if format is null or blank, the current time is formatted as "yyyy-MM-dd HH:mm"
     */
    public static String getCurrentTime(String format) {
        // A null, empty or whitespace-only pattern falls back to yyyy-MM-dd HH:mm.
        if (format == null || SafeCollections.equal(SafeCollections.trim(format), "")) {
            format = FORMAT_DATE_TIME;
        }

        return longToString(System.currentTimeMillis(), format);
    }

    /**
     * DateFormat is not thread safe
     */
    public static String dateToString(Date time, String format) {
        // Any failure, including a null date or an invalid pattern raised when the cached format
        // is first built, is logged and yields an empty string.
        try {
            return DateFormatCache.getFormat(format).format(time);
        } catch (Exception e) {
            Logger2.printErrorStackTrace("DateUtil", e);
            return "";
        }
    }

    public static String longToString(long currentTime) {
        return longToString(currentTime, FORMAT_DATE_SHORT);
    }

    /**
     * convert long to string
     *
     * @param format      time format
     */
    public static String longToString(long currentTime, String format) {
        // longToDate normalizes the value, so seconds and milliseconds inputs format identically.
        return dateToString(longToDate(currentTime), format);
    }

    /**
     * 转化时间，当天的时间展示今天，其他情况按照传进入的时间格式展示
     */
    public static String footprintLongToString(long currentTime, String format) {
        // Normalization is needed because DateUtils.isToday expects milliseconds.
        if(isToday(getMills(currentTime))){
            return StringUtil.getString(R.string.utils_today);
        }else{
            return longToString(currentTime, format);
        }
    }

    public static Date stringToDate(String dateString, String format) {
        Date date = null;
        SimpleDateFormat dateFormat = DateFormatCache.getFormat(format);
        // Only ParseException is caught and mapped to null. An invalid pattern fails while the
        // format is being built, before this try, so that error reaches the caller.
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            Logger2.e("DateUtil", "stringToDate" + e.getMessage());
            date = null;
        }
        return date;

    }

    private static Date longToDate(long currentTime) {
        return new Date(getMills(currentTime));
    }

    public static long stringToLong(String strTime, String format) {
        Date date = stringToDate(strTime, format);
        if (date == null) {
            // An unparseable string maps to 0, which callers cannot tell apart from the epoch
            // itself.
            return 0;
        } else {
            return dateToLong(date);
        }
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    public static String getTime(long currentTime) {
        return longToString(currentTime, "yy-MM-dd HH:mm");
    }

    public static String getOrderTime(long currentTime) {
        return longToString(currentTime, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getCouponTime(long currentTime) {
        return longToString(currentTime, FORMAT_DATE_2);
    }

    public static String getHourAndMin(long currentTime) {
        return longToString(currentTime, FORMAT_TIME);
    }

    /**
     * @param date timestamp in seconds
     */
    public static String getChatTime(long date) {
        // The input is always scaled by 1000 here, without the getMills check.
        long mills = date * 1000;
        Calendar today = getCalendar(System.currentTimeMillis());
        Calendar needJudgeDate = getCalendar(mills);

        // Only day-of-year is compared, ignoring the year. Today as day 100 and a message on day
        // 99 gives 1, the yesterday case. Other differences, including negative ones across a new
        // year, use the full yy-MM-dd HH:mm form.
        int differentDays = today.get(Calendar.DAY_OF_YEAR)
                - needJudgeDate.get(Calendar.DAY_OF_YEAR);
        String chatTime;
        switch (differentDays) {
            case 0:
                // 今天
                chatTime = StringUtil.getString(R.string.utils_today)
                        + getHourAndMin(mills);
                break;
            case 1:
                // 昨天
                chatTime = StringUtil.getString(R.string.utils_yesterday)
                        + getHourAndMin(mills);
                break;
            case 2:
                // 前天
                chatTime = StringUtil
                        .getString(R.string.utils_before_yesterday)
                        + getHourAndMin(mills);
                break;
            default:
                chatTime = getTime(mills);
                break;
        }

        return chatTime;
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static boolean is24HourFormat() {
        // Uses the application context, so it reflects the system's 24-hour setting.
        return is24HourFormat(PddActivityThread.getApplication());
    }

    /**
     * @param startTime   start time(timestamp)
     * @param currentTime base time(timestamp)
     * @return [type, text]: "1" same day, "4" next day, "3" the day after, "5" any other date
     */
    public static String[] getSpikeTime(long startTime, long currentTime) {
        String[] spikeTime = new String[2];
        long mills = getMills(startTime);
        long currentMills = getMills(currentTime);

        // Each branch shifts the base time by whole days and compares calendar days. The codes are
        // returned as strings in slot 0, and the display text goes in slot 1.
        if (isSameDay(mills, currentMills)) {
            // 今天
            spikeTime[0] = "1";
            spikeTime[1] = getHourAndMin(mills);
            return spikeTime;
        } else if (isSameDay(mills, currentMills + DAY_LEVEL_VALUE)) {
            // 明天
            spikeTime[0] = "4";
            spikeTime[1] = StringUtil.getString(R.string.utils_tomorrow) + getHourAndMin(mills);
            return spikeTime;

        } else if (isSameDay(mills, currentMills + (DAY_LEVEL_VALUE << 1))) {
            // 后天
            spikeTime[0] = "3";
            spikeTime[1] = StringUtil.getString(R.string.utils_after_tomorrow) + getHourAndMin(mills);
            return spikeTime;
        } else {
            // 显示是具体日期
            spikeTime[0] = "5";
            spikeTime[1] = dateToString(new Date(mills), FORMAT_MONTH_DAY);
            return spikeTime;
        }
    }

    /**
     * 兼容秒级与毫秒级
     */
    public static long getMills(long date) {
        // 1,700,000,000 is below 31,536,000,000, so it is read as seconds and becomes
        // 1,700,000,000,000. Any millisecond time less than 365 days after the epoch would be
        // scaled as well.
        return !isMills(date) ? date * 1000 : date;
    }

    public static long getSeconds(long origin) {
        // Mirror of getMills: values at or above the threshold are divided by 1000, and smaller
        // ones are returned as-is.
        return isMills(origin) ? origin / 1000 : origin;
    }

    public static boolean isSameDay(long date1, long date2) {
        return DateUtil.isSameDay(new Date(date1), new Date(date2));
    }

    public static boolean isSameDay2(long date1, long date2) {
        // Compares fixed-day indexes from getDay, which use the raw offset only, so it can
        // disagree with isSameDay while daylight saving is in effect.
        return getDay(date1) == getDay(date2);
    }

    public static long getZeroClockTime(long dateTime) {
        // The raw offset shifts UTC milliseconds to local standard time, and the remainder modulo
        // one day is the time elapsed since local midnight. At UTC+8, a local 10:00 leaves a
        // remainder of 36,000,000 ms, which is subtracted.
        long dateTimeTmp = dateTime + TimeZone.getDefault().getRawOffset();
        return dateTime - (dateTimeTmp % DAY_LEVEL_VALUE);
    }

    private static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * get Calendar instance from timeMills
     *
     * @param timeMills
     * @return Calendar
     */
    private static Calendar getCalendar(long timeMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        return calendar;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        boolean result = false;
        if (date1 != null && date2 != null) {
            Calendar calendar1 = getCalendar(date1);
            Calendar calendar2 = getCalendar(date2);
            // Era, year and day-of-year together identify one calendar day in the default zone.
            // Either date being null yields false.
            if (calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)
                    && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)) {

                result = true;
            }
        }
        return result;
    }

    // 使用Android兼容性方案
    public static boolean isToday(long date) {
        try {
            // Any exception from the platform call is logged and treated as not today.
            return DateUtils.isToday(date);
        } catch (Exception e) {
            Logger2.printErrorStackTrace("DateUtil", e);
            return false;
        }
    }

    @Deprecated
    public static boolean isToday(Date date) {
        return isSameDay(new Date(), date);
    }

    public static int differentDaysByMillisecond(long startTimeStamp, long endTimeStamp) {
        // The result is start minus end, truncated toward zero, so a gap of 1.9 days gives 1 and a
        // start before the end gives a negative count.
        return (int) ((startTimeStamp - endTimeStamp) / DAY_LEVEL_VALUE);
    }

    public static int[] getDifferenceInt(long startTime, long endTime) {
        long startMills = getMills(startTime);
        long endMills = getMills(endTime);

        // 时间差 大部分情况下都小于1天
        long difference = Math.abs(endMills - startMills);
        // Each unit is taken off the remainder in turn. 90,061,000 ms gives 25 hours, leaves
        // 61,000 ms, then 1 minute, then 1 second.
        int h = getHour(difference);
        difference = difference - h * HOUR_LEVEL_VALUE;
        int m = getMinute(difference);
        difference = difference - m * MINUTE_LEVEL_VALUE;
        int s = getSecond(difference);
        return new int[]{h, m, s};
    }

    public static String[] getDifference(long startTime, long endTime) {
        int[] differenceInt = getDifferenceInt(startTime, endTime);
        int h = SafeCollections.getInt(differenceInt, 0);
        int m = SafeCollections.getInt(differenceInt, 1);
        int s = SafeCollections.getInt(differenceInt, 2);

        String[] tmp = new String[3];
        tmp[0] = h + "";
        // Minutes and seconds are zero-padded to two digits, for example 5 becoming "05", while
        // hours are left unpadded.
        tmp[1] = m < 10 ? "0" + m : m + "";
        tmp[2] = s < 10 ? "0" + s : s + "";
        return tmp;
    }

    public static int getYear(long comeTime) {
        long mills = comeTime + TimeZone.getDefault().getRawOffset();
        // Returns the count of fixed 365-day periods since the epoch in local standard time, not a
        // calendar year number; getMonth likewise counts 30-day periods.
        return (int) (mills / YEAR_LEVEL_VALUE);
    }

    public static int getMonth(long comeTime) {
        long mills = comeTime + TimeZone.getDefault().getRawOffset();
        return (int) (mills / MONTH_LEVEL_VALUE);
    }

    public static int getDay(long comeTime) {
        long mills = comeTime + TimeZone.getDefault().getRawOffset();
        // Integer division gives the local standard-time day index since the epoch, which is what
        // isSameDay2 compares.
        return (int) (mills / DAY_LEVEL_VALUE);
    }

    public static int getHour(long comeTime) {
        return (int) (comeTime / HOUR_LEVEL_VALUE);
    }

    public static int getMinute(long comeTime) {
        return (int) (comeTime / MINUTE_LEVEL_VALUE);
    }

    public static int getSecond(long comeTime) {
        return (int) (comeTime / SECOND_LEVEL_VALUE);
    }

    public static boolean isMills(long date) {
        // This is the single threshold behind getMills and getSeconds: one 365-day year expressed
        // in milliseconds.
        return date >= YEAR_LEVEL_VALUE;
    }

    private static class DateFormatCache {
        /**
         * Maps a pattern to a ThreadLocal, so each thread builds its own SimpleDateFormat. This is
         * needed because SimpleDateFormat keeps mutable state and must not be shared across
         * threads.
         */
        private static Map<String, ThreadLocal<SimpleDateFormat>> formatCache = new ConcurrentHashMap<>();
        private static final Object lock = new Object();

        @SuppressWarnings("unchecked")
        public static SimpleDateFormat getFormat(final String pattern) {
            // Double-checked lookup: the lock-free read handles the common case, and the second
            // read inside the lock keeps two threads from registering different ThreadLocals for
            // one pattern.
            ThreadLocal<SimpleDateFormat> format = SafeCollections.getValue(formatCache, pattern);
            if (format == null) {
                synchronized (lock) {
                    format = SafeCollections.getValue(formatCache, pattern);
                    if (format == null) {
                        format = new ThreadLocal<SimpleDateFormat>() {

                            @Override
                            protected SimpleDateFormat initialValue() {
                                // The format is created lazily on a thread's first get(), using
                                // the default locale and zone in effect at that moment.
                                return createFormat();
                            }

                            protected SimpleDateFormat createFormat() {
                                return new SimpleDateFormat(pattern);
                            }
                        };
                        SafeCollections.putValue(formatCache, pattern, format);
                    }
                }
            }
            // Each thread reuses its own instance from then on. The map grows by one entry per
            // distinct pattern and never shrinks.
            return format.get();
        }
    }
}
