/*
 * Static date helpers: some turn millisecond timestamps into Chinese weekday and date labels read
 * through a Calendar, and others clamp date strings against each other or the current time. The
 * clamping methods append a midnight time to each input date, parse it with the formatter from
 * Tools.getSdfLocal(), compare the resulting milliseconds, and format the chosen instant back as
 * year-month-day with a zero-padded month and day. If a parse fails, its value stays 0, the epoch,
 * and the comparison goes on with that value.
 */
package com.quavitor.findtranslator.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds only static methods; the private constructor throws, so even reflective construction
 * fails.
 */
public class DTUtils {
    private DTUtils () {
        // cannot be instantiated
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 判断给定时间戳是否是今天
     * @param timeMillis  给定时间戳
     * @return  true表示今天，否则false
     */
    public static boolean isToday(long timeMillis) {
        // 用来获取系统的本地时间的
        DateFormat df = DateFormat.getDateInstance();
        // 格式化系统时间
        String today = df.format(System.currentTimeMillis());
        // 格式化给定的时间
        String givenDay = df.format(timeMillis);
        // Both values pass through the same default-locale date format, so they match exactly when
        // they fall on the same calendar day in the default time zone; the time of day is ignored.
        return givenDay.equals(today);
    }

    public static String weekString(int week) {
        String s;
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
        // 0..6; for example Calendar.MONDAY (2) gives case 1, 周一.
        switch (week - 1) {
            case 0:
                s = "周日";
                break;
            case 1:
                s = "周一";
                break;
            case 2:
                s = "周二";
                break;
            case 3:
                s = "周三";
                break;
            case 4:
                s = "周四";
                break;
            case 5:
                s = "周五";
                break;
            case 6:
                s = "周六";
                break;
            // Any value outside 1..7 yields an empty string, not an exception.
            default:
                s = "";
        }
        return s;
    }

    /**
     * Builds one label per day ending with today, in the form weekday, newline, month.day; the
     * oldest day comes first.
     */
    public static String[] getCalendarLabel(int days) {
        // A negative days value throws NegativeArraySizeException, and zero returns an empty
        // array.
        String[] label = new String[days];
        long time = System.currentTimeMillis();
        Calendar c = Calendar.getInstance(Locale.CHINA);
        for (int i = days; i > 0; i--) {
            // Steps back whole 24-hour spans from the current instant; with days = 3, i = 3 gives
            // two days ago, stored at index 0, and i = 1 gives today at index 2.
            long timeMillis = time - (i - 1) * 24 * 60 * 60 * 1000L;
            c.setTimeInMillis(timeMillis);
            int month = c.get(Calendar.MONTH) + 1;
            // Calendar.MONTH is zero-based, hence the +1 above; the month and day are not padded,
            // e.g. 3.5.
            label[days - i] = weekString(c.get(Calendar.DAY_OF_WEEK)) + '\n' + month + '.' + c.get(Calendar.DAY_OF_MONTH);
        }
        return label;
    }

    public static String getDateString(long timeMillis) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(timeMillis);
        int month = c.get(Calendar.MONTH) + 1;
        // Produces a label such as 周一 3月5日, with no zero padding.
        return weekString(c.get(Calendar.DAY_OF_WEEK)) + " " + month + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static String getFormatDate(long timeMillis) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(timeMillis);
        int month = c.get(Calendar.MONTH) + 1;
        // Gives year/month/day separated by slashes, with the month and day unpadded.
        return c.get(Calendar.YEAR) + "/" + month + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    public static String getTimeString(long timeMillis) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(timeMillis);
        // Uses 24-hour time with both fields zero-padded, e.g. 09:05.
        return String.format(Locale.CHINA, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public static long getTimeMillisStartOfDay(long timeMillis) {
        long startMilllis = 0;
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(timeMillis);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        // Rebuilds the timestamp's calendar date as a midnight string so that parsing it drops the
        // time of day.
        String startTime = String.format(Locale.CHINA, "%d-%02d-%02d 00:00:00", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        try {
            startMilllis = sdf.parse(startTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns 0 when the parse fails, since the catch only logs.
        return startMilllis;
    }

    public static String getStartDateByEnd(String original, String end) {
        long startMillis = 0;
        long endMillis = 0;
        StringBuffer target = new StringBuffer();
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        String start_time = original + " 00:00:00";
        String end_time = end + " 00:00:00";
        try {
            startMillis = sdf.parse(start_time).getTime();

            endMillis = sdf.parse(end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Clamps the start date: a start after the end becomes the end, and a start more than 30
        // days before the end becomes the end minus 30 days. For example, a start 40 days before
        // the end yields the day 30 days before the end, while a start 10 days before is kept.
        if (startMillis > endMillis) {

            cal.setTimeInMillis(endMillis);
        } else if (startMillis + 30 * Setting.MILLIS_OF_DAY < endMillis) {

            cal.setTimeInMillis(endMillis - 30 * Setting.MILLIS_OF_DAY);
        } else {

            cal.setTimeInMillis(startMillis);
        }
        target.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        return target.toString();
    }

    //根据给定的终止日期，获取不晚于它的起始日期
    public static String getStartBeforeEnd(String original, String end) {
        long startMillis = 0;
        long endMillis = 0;
        StringBuffer target = new StringBuffer();
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        String start_time = original + " 00:00:00";
        String end_time = end + " 00:00:00";
        try {
            startMillis = sdf.parse(start_time).getTime();

            endMillis = sdf.parse(end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (startMillis > endMillis) {

            cal.setTimeInMillis(endMillis);
        } else {

            cal.setTimeInMillis(startMillis);
        }
        target.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        return target.toString();
    }

    //根据当前时间获取一个合法的，默认的终止日期
    public static String getLegalDate(int year, int month, int day) {
        long startMillis = 0;
        long endMillis = 0;
        StringBuffer target = new StringBuffer();
        // Years before 2010 are raised to 2010, and month is zero-based like Calendar.MONTH, hence
        // month + 1 below.
        int startYear = year < 2010 ? 2010 : year;
        endMillis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        String start_time = String.format(Locale.CHINA, "%d-%02d-%02d 00:00:00", startYear, month + 1, day);
        try {
            startMillis = sdf.parse(start_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Caps the requested date at the current moment, so a future date becomes today.
        if (startMillis > endMillis) {
            cal.setTimeInMillis(endMillis);
        } else {
            cal.setTimeInMillis(startMillis);
        }
        target.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        return target.toString();
    }

    public static String getEndDateByStart(String start, String original) {
        long startMillis = 0;
        long endMillis = 0;
        StringBuffer target = new StringBuffer();
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        String start_time = start + " 00:00:00";
        String end_time = original + " 00:00:00";

        try {
            startMillis = sdf.parse(start_time).getTime();

            endMillis = sdf.parse(end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Mirrors getStartDateByEnd for the end date: an end before the start becomes the start,
        // and an end more than 30 days after the start becomes the start plus 30 days. Otherwise
        // the end is kept.
        if (startMillis > endMillis) {

            cal.setTimeInMillis(startMillis);
        } else if (startMillis + 30 * Setting.MILLIS_OF_DAY < endMillis) {

            cal.setTimeInMillis(startMillis + 30 * Setting.MILLIS_OF_DAY);
        } else {

            cal.setTimeInMillis(endMillis);
        }
        target.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        // Writes the result to standard output as well as returning it.
        System.out.println("target:" + target);
        return target.toString();
    }

    public static String getEndAfterStart(String start, String original) {
        long startMillis = 0;
        long endMillis = 0;
        StringBuffer target = new StringBuffer();
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        SimpleDateFormat sdf = Tools.getSdfLocal();
        String start_time = start + " 00:00:00";
        String end_time = original + " 00:00:00";

        try {
            startMillis = sdf.parse(start_time).getTime();

            endMillis = sdf.parse(end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns the later of the two dates, so the end never precedes the start.
        if (startMillis > endMillis) {

            cal.setTimeInMillis(startMillis);
        } else {

            cal.setTimeInMillis(endMillis);
        }
        target.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        System.out.println("target:" + target);
        return target.toString();
    }
}
